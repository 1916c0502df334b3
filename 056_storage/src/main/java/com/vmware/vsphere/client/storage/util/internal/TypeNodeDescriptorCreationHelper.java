/*
 * Builds grid metadata for advanced option settings: a shared set of column descriptors (option,
 * description, value, inherited) with localized titles, and per-option row descriptors whose value
 * column is typed, bounded and defaulted from a vSphere OptionType.
 * fillPropertyNodeDescriptorArray must run first, because every create method takes its result as
 * baseArray and reads it through the fixed OPT/DESC/VAL/INH indices.
 * getOptionTypeAndCreateDescriptor picks the create method from the option's runtime class. The
 * facet helpers at the end supply the value space for a row: inclusive min/max pairs for numbers,
 * or ENUMERATION facets for choice and digest lists.
 */
package com.vmware.vsphere.client.storage.util.internal;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;

/**
 * Helper for creating node descriptors for iSCSI data grid
 */
public class TypeNodeDescriptorCreationHelper {

   /* Property Names for iScsi host advanced configuration table */
   public final static String OPTION = "option";
   /**
    * Each of these names becomes the name of one base column in fillPropertyNodeDescriptorArray,
    * so code that reads grid values by property name has to use the same strings.
    */
   public final static String DESCRIPTION = "description";
   public final static String VALUE = "value";
   public final static String INHERITED = "inherited";
   public final static String TAG = "$tag";

   /* Array indices for the generated Property Node Descriptors */
   private static final int OPT = 0;
   /**
    * Positions in the array returned by fillPropertyNodeDescriptorArray; every create method
    * indexes baseArray with these, so a baseArray passed in must follow this order and hold at
    * least four entries, or an ArrayIndexOutOfBoundsException follows.
    */
   private static final int DESC = 1;
   private static final int VAL = 2;
   private static final int INH = 3;

   /**
    * These strings are the keys stored in the digest enumeration facets by
    * createDigestOptionFacetArray; the text a user sees is the localized label paired with each
    * key.
    */
   public static final String DIGEST_PROHIBITED = "digestProhibited";
   public static final String DIGEST_PREFERRED = "digestPreferred";
   public static final String DIGEST_DISCOURAGED = "digestDiscouraged";
   public static final String DIGEST_REQUIRED = "digestRequired";

   /**
    * Generate the basic property descriptors
    */
   public static PropertyNodeDescriptor[] fillPropertyNodeDescriptorArray() {
      // Sized to four, one slot per index constant above; adding a column means adding an index
      // and growing this array together.
      PropertyNodeDescriptor[] properties = new PropertyNodeDescriptor[4];

      PropertyNodeDescriptor pdName = new PropertyNodeDescriptor();
      pdName.name = OPTION;
      pdName.title = I18nUtil.getLocalizedString("iScsiAdvancedSettings.column.option");
      pdName.valueTypeName = "string";
      // Option name and description are read-only text in every row, since the rows reuse these
      // two descriptors unchanged.
      pdName.immutable = true;
      properties[OPT] = pdName;

      PropertyNodeDescriptor pdDesc = new PropertyNodeDescriptor();
      pdDesc.name = DESCRIPTION;
      pdDesc.title = I18nUtil.getLocalizedString("iScsiAdvancedSettings.column.description");
      pdDesc.valueTypeName = "string";
      pdDesc.immutable = true;
      properties[DESC] = pdDesc;

      PropertyNodeDescriptor pdValue = new PropertyNodeDescriptor();
      pdValue.name = VALUE;
      pdValue.title = I18nUtil.getLocalizedString("iScsiAdvancedSettings.column.value");
      // The value column gets no type or immutability here; each create method builds its own
      // descriptor from it and sets valueTypeName, immutable and the value space to suit the
      // option.
      properties[VAL] = pdValue;

      PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor();
      pdInherited.name = INHERITED;
      pdInherited.title = I18nUtil.getLocalizedString("iScsiAdvancedSettings.column.inherited");
      // Only the type is fixed here; the create methods decide per row whether the inherited flag
      // can be edited, matching the value column.
      pdInherited.valueTypeName = "boolean";
      properties[INH] = pdInherited;

      return properties;
   }

   /**
    * Returns null when the option is none of the six handled subclasses, and also when option is
    * null, since instanceof is false for null. The inheritable flag is passed on as the
    * configurable argument, so it decides whether the row gets an inherited column.
    */
   public static TypeNodeDescriptor getOptionTypeAndCreateDescriptor(OptionType option,
                                                            boolean inheritable,
                                                            PropertyNodeDescriptor[] baseArray) {
      // Stays null unless one branch below matches; callers must handle a null row.
      TypeNodeDescriptor row = null;

      if (option instanceof BoolOption) {
         row = createTypeNodeDescriptorForBooleanOption((BoolOption)option,
                                                        inheritable,
                                                        baseArray);
      } else if (option instanceof IntOption) {
         row = createTypeNodeDescriptorForIntOption((IntOption)option,
                                                    inheritable,
                                                    baseArray);
      } else if (option instanceof LongOption) {
         row = createTypeNodeDescriptorForLongOption((LongOption)option,
                                                     inheritable,
                                                     baseArray);
      } else if (option instanceof StringOption) {
         row = createTypeNodeDescriptorForStringOption((StringOption)option,
                                                       inheritable,
                                                       baseArray);
      } else if (option instanceof ChoiceOption) {
         row = createTypeNodeDescriptorForChoiceOption((ChoiceOption)option,
                                                       inheritable,
                                                       baseArray);
      } else if (option instanceof FloatOption) {
         row = createTypeNodeDescriptorForFloatOption((FloatOption)option,
                                                      inheritable,
                                                      baseArray);
      }

      return row;
   }

   public static TypeNodeDescriptor createTypeNodeDescriptorForIntOption(IntOption option,
                                                                          boolean configurable,
                                                                          PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      // A new descriptor is built from baseArray[VAL] rather than editing baseArray[VAL] itself,
      // which every row shares.
      PropertyNodeDescriptor pdValueInt = new PropertyNodeDescriptor(baseArray[VAL]);

      // A missing valueIsReadonly counts as false, so the value stays editable unless the option
      // explicitly marks it read-only.
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;
      pdValueInt.valueTypeName = "int";
      pdValueInt.immutable = immutable;
      pdValueInt.defaultValue = option.defaultValue;
      // The boxed bounds become inclusive limits; for example min 1 and max 60 give a MININCLUSIVE
      // 1 facet and a MAXINCLUSIVE 60 facet. No order check is made here.
      pdValueInt.staticValueSpace = createMinMaxFacetArray(option.min,
                                                           option.max);

      // When configurable, the row has four columns with inherited placed before value, an order
      // that differs from the base array; the inherited column takes the same immutability as the
      // value. Otherwise the row has only option, description and value.
      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         // baseArray[OPT] and baseArray[DESC] go into each row by reference, so any later change
         // to them shows in all rows built from that base array.
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT],
                                                         baseArray[DESC],
                                                         pdInherited,
                                                         pdValueInt };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                         baseArray[DESC],
                                                         pdValueInt };
      }

      return row;
   }

   /**
    * Builds an int row from plain bounds instead of an IntOption: the value is always editable,
    * has no default and no inherited column.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForInt(int min,
                                                                     int max,
                                                                     PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      PropertyNodeDescriptor pdValueInt = new PropertyNodeDescriptor(baseArray[VAL]);

      pdValueInt.valueTypeName = "int";
      pdValueInt.immutable = false;

      // Equal or reversed bounds leave the value unbounded; for example min 0 and max 0 add no
      // facets, while min 1 and max 10 add both.
      if (min < max) { // only add the range constraint when the range is valid
         pdValueInt.staticValueSpace = createMinMaxFacetArray(min,
                                                              max);
      }
      row.properties = new PropertyNodeDescriptor[] { baseArray[OPT],
                                                      baseArray[DESC],
                                                      pdValueInt };
      return row;
   }

   /**
    * Same shape as the IntOption row but typed long; the bounds from the option are used as given,
    * with no min < max test.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForLongOption(LongOption option,
                                                                           boolean configurable,
                                                                           PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;

      PropertyNodeDescriptor pdValueLong = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueLong.valueTypeName = "long";
      pdValueLong.immutable = immutable;
      pdValueLong.defaultValue = option.defaultValue;
      // LongOption bounds pass into the same Object-typed helper, so the facets carry boxed long
      // values.
      pdValueLong.staticValueSpace = createMinMaxFacetArray(option.min,
                                                            option.max);

      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT],
                                                         baseArray[DESC],
                                                         pdInherited,
                                                         pdValueLong };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                         baseArray[DESC],
                                                         pdValueLong };
      }

      return row;
   }

   /**
    * Same shape as the IntOption row but typed float, with the option's min and max as inclusive
    * limits.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForFloatOption(FloatOption option,
                                                                            boolean configurable,
                                                                            PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;

      PropertyNodeDescriptor pdValueFloat = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueFloat.valueTypeName = "float";
      pdValueFloat.immutable = immutable;
      pdValueFloat.defaultValue = option.defaultValue;
      pdValueFloat.staticValueSpace = createMinMaxFacetArray(option.min,
                                                             option.max);
      // As in the other option rows, configurable adds an inherited column that shares the value's
      // immutability.
      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT],
                                                         baseArray[DESC],
                                                         pdInherited,
                                                         pdValueFloat };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                         baseArray[DESC],
                                                         pdValueFloat };
      }

      return row;
   }

   /**
    * A boolean row has no staticValueSpace; the boolean type alone limits what the value can be.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForBooleanOption(BoolOption option,
                                                                              boolean configurable,
                                                                              PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueBool = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueBool.valueTypeName = "boolean";
      pdValueBool.immutable = immutable;
      // The option's default becomes the value column default, carried over unchanged.
      pdValueBool.defaultValue = option.defaultValue;

      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT],
                                                           baseArray[DESC],
                                                           pdInherited,
                                                           pdValueBool };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdValueBool };
      }

      return row;
   }

   /**
    * Builds a boolean row without any option data: always editable, no default and never an
    * inherited column.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForBoolean(PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      PropertyNodeDescriptor pdValueBool = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueBool.valueTypeName = "boolean";
      pdValueBool.immutable = false;
      row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                        baseArray[DESC],
                                                        pdValueBool };

      return row;
   }

   /**
    * No facets are set, so any string is accepted apart from the read-only flag.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForStringOption(StringOption option,
                                                                             boolean configurable,
                                                                             PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;
 
      PropertyNodeDescriptor pdValueStr = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueStr.valueTypeName = "string";
      pdValueStr.immutable = immutable;
      pdValueStr.defaultValue = option.defaultValue;

      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdInherited,
                                                           pdValueStr };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdValueStr };
      }

      return row;
   }
   /**
    * The value is stored as the key of the chosen ElementDescription, which is why the column is
    * typed string.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForChoiceOption(ChoiceOption option,
                                                                             boolean configurable,
                                                                             PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();
      boolean immutable = option.valueIsReadonly != null ? option.valueIsReadonly.booleanValue() : false;

      PropertyNodeDescriptor pdValueEnu = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueEnu.valueTypeName = "string";
      pdValueEnu.immutable = immutable;
      // Stores the key of the ElementDescription at defaultIndex as the default.
      // defaultIndex must lie within choiceInfo, or this line throws before any descriptor is
      // returned.
      pdValueEnu.defaultValue = option.choiceInfo[option.defaultIndex].key;
      // The allowed values are the choiceInfo entries, each as an enumeration facet pairing its
      // label with its key.
      pdValueEnu.staticValueSpace = createChoiceFacetArray(option);

      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdInherited,
                                                           pdValueEnu };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdValueEnu };
      }

      return row;
   }

   /**
    * Builds a digest setting row from fixed keys instead of an OptionType: the value and inherited
    * columns are always editable and no default is set. isSoftwareISCSI picks between the
    * four-entry and two-entry lists.
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForDigestChoiceOption(boolean isSoftwareISCSI,
                                                                             boolean configurable,
                                                                             PropertyNodeDescriptor[] baseArray) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      PropertyNodeDescriptor pdValueEnu = new PropertyNodeDescriptor(baseArray[VAL]);
      pdValueEnu.valueTypeName = "string";
      pdValueEnu.immutable = false;
      // With isSoftwareISCSI false only prohibited and preferred are offered; with true,
      // discouraged and required are added as well.
      pdValueEnu.staticValueSpace = createDigestOptionFacetArray(isSoftwareISCSI);

      if (configurable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(baseArray[INH]);
         pdInherited.immutable = false;
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdInherited,
                                                           pdValueEnu };
      } else {
         row.properties = new PropertyNodeDescriptor[] { baseArray[OPT], 
                                                           baseArray[DESC],
                                                           pdValueEnu };
      }

      return row;
   }

   /**
    * Wraps the bounds as inclusive facets in min-then-max order without checking types, order or
    * nulls; a null bound is stored as a null facet value.
    */
   public static XSFacet[] createMinMaxFacetArray(Object min,
                                                   Object max) {
      XSFacet minFacet = new XSFacet();
      minFacet.type = XSFacetType.MININCLUSIVE;
      minFacet.value = min;

      XSFacet maxFacet = new XSFacet();
      maxFacet.type = XSFacetType.MAXINCLUSIVE;
      maxFacet.value = max;

      return new XSFacet[] { minFacet, maxFacet };
   }

   /**
    * Produces one enumeration facet per choiceInfo entry, in the same order, so the positions line
    * up with defaultIndex; an empty choiceInfo gives an empty array.
    */
   public static XSFacet[] createChoiceFacetArray(ChoiceOption option) {
      XSFacet [] valueSpace = null;
      valueSpace = new XSFacet[option.choiceInfo.length];
      int i = 0;
      for (ElementDescription ed : option.choiceInfo) {
         valueSpace[i] = createOptionFacet(ed.key,
                                           ed.label);
         // The manual counter keeps each facet at the same position as its ElementDescription in
         // choiceInfo.
         ++i;
      }

      return valueSpace;
   }

   public static XSFacet[] createDigestOptionFacetArray(boolean softwareISCSI) {
      // The array length must match the branch below: four slots filled for software iSCSI, two
      // otherwise, so no slot is left null.
      XSFacet [] valueSpace = new XSFacet[ softwareISCSI ? 4 : 2];
      // Prohibited and preferred are localized up front because both branches use them.
      String prohibited = I18nUtil.getLocalizedString("iScsiAdvancedSettings.digestProhibited");
      String preferred = I18nUtil.getLocalizedString("iScsiAdvancedSettings.digestPreferred");

      // Prohibited always sits first, in both lists.
      valueSpace[0] = createOptionFacet(DIGEST_PROHIBITED,
                                        prohibited);
      if (softwareISCSI) {
         String discouraged = I18nUtil.getLocalizedString("iScsiAdvancedSettings.digestDiscouraged");
         String required = I18nUtil.getLocalizedString("iScsiAdvancedSettings.digestRequired");

         // The software list runs prohibited, discouraged, preferred, required; the other list is
         // prohibited then preferred.
         valueSpace[1] = createOptionFacet(DIGEST_DISCOURAGED,
                                                 discouraged);
         valueSpace[2] = createOptionFacet(DIGEST_PREFERRED,
                                           preferred);
         valueSpace[3] = createOptionFacet(DIGEST_REQUIRED,
                                                 required);
      } else {
         valueSpace[1] = createOptionFacet(DIGEST_PREFERRED,
                                           preferred);
      }

      return valueSpace;
   }

   /**
    * Builds one ENUMERATION facet whose value is a NameValuePair. Despite the parameter names, key
    * is the stored option key and value is the display label.
    */
   public static XSFacet createOptionFacet(String key, String value) {
      XSFacet minFacet = new XSFacet();
      minFacet.type = XSFacetType.ENUMERATION;
      // The arguments go label first, then key, which reverses this method's parameter order; for
      // example createOptionFacet(DIGEST_PROHIBITED, prohibited) stores the pair (localized
      // prohibited label, "digestProhibited").
      minFacet.value = new NameValuePair(value, key);

      return minFacet;
   }
}
