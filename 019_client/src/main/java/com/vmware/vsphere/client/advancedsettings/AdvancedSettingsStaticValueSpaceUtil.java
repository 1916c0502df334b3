package com.vmware.vsphere.client.advancedsettings;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;

/**
 * Builds XSFacet constraints for an advanced-setting input from the option type of its OptionDef.
 */
public class AdvancedSettingsStaticValueSpaceUtil {
   /**
    * Override XSFacets from the metadata, if it is possible to control the
    * permitted values for the advanced setting input.
    * @param optionDef #OptionDef associated with the specified
    * property
    * @return array of XSFacets instances. <code>null</code> if unable to
    * determine the permitted set of values.
    */
   public static XSFacet[] createFromOptionDef(OptionDef optionDef) {
      XSFacet[] valueSpace = null;
      // Only choice and numeric option types get facets. String, bool and any other type (or a
      // null optionType) leave the result null.
      if (optionDef.optionType instanceof ChoiceOption) {
         ChoiceOption option = (ChoiceOption) optionDef.optionType;
         valueSpace = createEnumeration(option);
      } else if (optionDef.optionType instanceof IntOption) {
         IntOption option = (IntOption) optionDef.optionType;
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
    * Helper method that create an arrays of XSFacets that specifies bounds of
    * allowed values.
    * @param lowerBoundValue min. inclusive allowed value
    * @param upperBoundValue max. inclusive allowed value
    * @return an array of XSFacet instances.
    */
   private static XSFacet[] createNumericBounds(Number lowerBoundValue, Number upperBoundValue) {
      // The array always holds exactly two facets, lower bound first. A null min or max is stored
      // as the facet value unchanged.
      XSFacet lowerBound = createNumericLowerBound(lowerBoundValue);
      XSFacet upperBound = createNumericUpperBound(upperBoundValue);

      XSFacet[] valueSpace = new XSFacet[] { lowerBound, upperBound };
      return valueSpace;
   }

   /**
    * Helper method that create an XSFacet that specifies the minimum allowed
    * value.
    * @param lowerBoundValue minimum allowed value (inclusive).
    * @return #XSFacet that corresponds to a min. inclusive
    * contraint.
    */
   private static <T extends Number> XSFacet createNumericLowerBound(T lowerBoundValue) {
      XSFacet lowerBound = new XSFacet();
      lowerBound.type = XSFacetType.MININCLUSIVE;
      lowerBound.value = lowerBoundValue;
      return lowerBound;
   }

   /**
    * Helper method that create an XSFacet that specifies the maximum allowed
    * value.
    * @param upperBoundValue maximum allowed value (inclusive).
    * @return #XSFacet that corresponds to a max. inclusive
    * contraint.
    */
   private static <T extends Number> XSFacet createNumericUpperBound(T upperBoundValue) {
      XSFacet upperBound = new XSFacet();
      upperBound.type = XSFacetType.MAXINCLUSIVE;
      upperBound.value = upperBoundValue;
      return upperBound;
   }

   /**
    * Helper method that create an arrays of XSFacets that specifies the
    * enumeration (list of possible values).
    * @param choiceOption #ChoiceOption
    * @return an array of XSFacet instances.
    */
   private static XSFacet[] createEnumeration(ChoiceOption choiceOption) {
      // The array is sized to choiceInfo so the facets keep the order of the choices. An empty
      // choiceInfo gives an empty array rather than null.
      XSFacet[] valueSpace = new XSFacet[choiceOption.choiceInfo.length];
      int index = 0;
      for (ElementDescription element: choiceOption.choiceInfo) {
         // Only the choice key becomes an allowed value, not its label.
         XSFacet facet = createEnumerationField(element.key);
         valueSpace[index] = facet;
         index++;
      }
      return valueSpace;
   }

   /**
    * Helper method that create an instance of XSFacet that corresponds to one
    * possible value in enumeration.
    * @param value one possible value.
    * @return #XSFacet instance that corresponds to allowed one
    * value in enumeration.
    */
   private static XSFacet createEnumerationField(String value) {
      XSFacet enumField = new XSFacet();
      enumField.type = XSFacetType.ENUMERATION;
      enumField.value = value;
      return enumField;
   }

}
