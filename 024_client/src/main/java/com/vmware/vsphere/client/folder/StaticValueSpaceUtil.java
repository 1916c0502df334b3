package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;

/**
 * Creates the value space of the vc settings model from option metadata.
 */
public class StaticValueSpaceUtil {
   
   /**
    * Creates the value space of option metadata.
    */
   public static XSFacet[] createFromOptionDef(OptionDef optionDef) {
      XSFacet[] valueSpace = null;
      // Returns null for option types other than choice, int, long and float.
      if (optionDef.optionType instanceof ChoiceOption) {
         ChoiceOption option = (ChoiceOption) optionDef.optionType;
         valueSpace = createEnumeration(option);
      } else if (optionDef.optionType instanceof IntOption) {
         IntOption option = (IntOption) optionDef.optionType;
         // The bounds are passed boxed, so each facet keeps the option's own numeric type.
         valueSpace = createNumericBounds(option.min, option.max);
      } else if (optionDef.optionType instanceof LongOption) {
         LongOption option = (LongOption) optionDef.optionType;
         valueSpace = createNumericBounds(option.min, option.max);
      } else if (optionDef.optionType instanceof FloatOption) {
         FloatOption option = (FloatOption) optionDef.optionType;
         valueSpace = createNumericBounds(option.min, option.max);
      }
         
      return valueSpace;
   }
   
   /**
    * Creates the numeric bounds of the value space according to the option metadata.
    */
   private static XSFacet[] createNumericBounds(Number lowerBoundValue, Number upperBoundValue) {
      // Always two facets, lower bound first. Both are inclusive, so min and max are themselves
      // allowed values.
      XSFacet lowerBound = createNumericLowerBound(lowerBoundValue);
      XSFacet upperBound = createNumericUpperBound(upperBoundValue);
      XSFacet[] valueSpace = { lowerBound, upperBound };
      return valueSpace;
   }
   
   /**
    * Creates the lower bound of the value space according to the option metadata.
    */
   private static <T extends Number> XSFacet createNumericLowerBound(T lowerBoundValue) {
      XSFacet lowerBound = new XSFacet();
      lowerBound.type = XSFacetType.MININCLUSIVE;
      lowerBound.value = lowerBoundValue;
      return lowerBound;
   }
   
   /**
    * Creates the upper bound of the value space according to the option metadata.
    */
   private static <T extends Number> XSFacet createNumericUpperBound(T upperBoundValue) {
      XSFacet upperBound = new XSFacet();
      upperBound.type = XSFacetType.MAXINCLUSIVE;
      upperBound.value = upperBoundValue;
      return upperBound;
   }
   
   /**
    * Creates the enumeration of the value space according to the option metadata.
    */
   private static XSFacet[] createEnumeration(ChoiceOption choiceOption) {
      // One ENUMERATION facet per choice, in choiceInfo order, holding the choice key rather than
      // a label.
      XSFacet[] valueSpace = new XSFacet[choiceOption.choiceInfo.length];
      int index = 0;
      for (ElementDescription element : choiceOption.choiceInfo) {
         XSFacet facet = createEnumerationField(element.key);
         valueSpace[index] = facet;
         index++;
      }
      return valueSpace;
   }
   
   /**
    * Creates a field of the enumeration of the value space.
    */
   private static XSFacet createEnumerationField(String value) {
      XSFacet enumField = new XSFacet();
      enumField.type = XSFacetType.ENUMERATION;
      enumField.value = value;
      return enumField;
   }
   
}
