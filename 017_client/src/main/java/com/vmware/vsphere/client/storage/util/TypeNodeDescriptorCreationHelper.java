package com.vmware.vsphere.client.storage.util;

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

/***
 *
 * Helper class to facilitate the creation of TypeNodeDescriptors for option
 * vim type nodes displayed inside the iSCSI Advanced Settings dialog
 *
 */
public class TypeNodeDescriptorCreationHelper {

   public static final String OPTION = "option";
   public static final String DESCRIPTION = "description";
   public static final String VALUE = "value";
   public static final String INHERITED = "inherited";
   public static final String TAG = "$tag";

   /**
    * These indexes address the array built by fillPropertyNodeDescriptorArray, so any pds passed
    * to the row builders must keep that layout and hold at least four entries.
    */
   private final static int OPT = 0;   // Option
   private final static int DESC = 1;  // Description
   private final static int VAL = 2;   // Value
   private final static int INH = 3;   // Inherited

   /**
    * These keys are stored in the digest facets as the option values. The text users see comes
    * from localized strings.
    */
   public static final String DIGEST_PROHIBITED = "digestProhibited";
   public static final String DIGEST_PREFERRED = "digestPreferred";
   public static final String DIGEST_DISCOURAGED = "digestDiscouraged";
   public static final String DIGEST_REQUIRED = "digestRequired";

   /**
    *
    * @return an array fully initialized PropertyNodeDescriptors
    * for the iSCSI advanced options
    */
   public static PropertyNodeDescriptor[] fillPropertyNodeDescriptorArray() {
      // The size 4 matches the four index constants above. Add a column here and an index constant
      // together.
      PropertyNodeDescriptor[] array = new PropertyNodeDescriptor[4];

      PropertyNodeDescriptor pdName = new PropertyNodeDescriptor();
      pdName.name = OPTION;
      pdName.title = StorageUtil.getLocalizedString("iScsiAdvancedSettings.column.option");
      pdName.valueTypeName = "string";
      // The option name and description columns are read-only in every row because rows reuse
      // these same descriptors.
      pdName.immutable = true;
      array[OPT] = pdName;

      PropertyNodeDescriptor pdDesc = new PropertyNodeDescriptor();
      pdDesc.name = DESCRIPTION;
      pdDesc.title = StorageUtil.getLocalizedString("iScsiAdvancedSettings.column.description");
      pdDesc.valueTypeName = "string";
      pdDesc.immutable = true;
      array[DESC] = pdDesc;

      // The value template leaves its type and editability unset. Each row builder sets them for
      // its own option type.
      PropertyNodeDescriptor pdValue = new PropertyNodeDescriptor();
      pdValue.name = VALUE;
      pdValue.title = StorageUtil.getLocalizedString("iScsiAdvancedSettings.column.value");
      array[VAL] = pdValue;

      PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor();
      pdInherited.name = INHERITED;
      pdInherited.title = StorageUtil.getLocalizedString("iScsiAdvancedSettings.column.inherited");
      // The inherited column is always boolean. Row builders change only its immutability.
      pdInherited.valueTypeName = "boolean";
      array[INH] = pdInherited;

      return array;
   }

   /**
    *
    * Method that selects an advanced setting based on it's type and calls the appropriate method to
    * generate the TypeNodeDescriptor for that type
    *
    * @param type - iSCSI option type
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor, or null for an unsupported option type
    */
   public static TypeNodeDescriptor getOptionTypeAndCreateDescriptor(OptionType type, boolean inheritable, PropertyNodeDescriptor[] pds) {
      // A null type matches no branch and returns null, just as an unsupported option type does,
      // so callers must handle null.
      if (type instanceof BoolOption) {
         return createTypeNodeDescriptorForBooleanOption((BoolOption)type, inheritable, pds);
      } else if (type instanceof IntOption) {
         return createTypeNodeDescriptorForIntOption((IntOption)type, inheritable, pds);
      } else if (type instanceof LongOption) {
         return createTypeNodeDescriptorForLongOption((LongOption)type, inheritable, pds);
      } else if (type instanceof StringOption) {
         return createTypeNodeDescriptorForStringOption((StringOption)type, inheritable, pds);
      } else if (type instanceof ChoiceOption) {
         return createTypeNodeDescriptorForChoiceOption((ChoiceOption)type, inheritable, pds);
      } else if (type instanceof FloatOption) {
         return createTypeNodeDescriptorForFloatOption((FloatOption)type, inheritable, pds);
      } else {
         return null;
      }
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI INT option
    *
    * @param intOption - iSCSI int advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForIntOption(IntOption intOption,
         boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      // Each row builds its own value descriptor from the pds[VAL] template. pds[OPT] and
      // pds[DESC] go into every row as the same objects, so a change to either shows up in all
      // rows.
      PropertyNodeDescriptor pdValueInt = new PropertyNodeDescriptor(pds[VAL]);
      // A null valueIsReadonly counts as editable; only an explicit TRUE locks the value.
      boolean immutable = (intOption.valueIsReadonly != null)
            ? intOption.valueIsReadonly.booleanValue() : false;
      pdValueInt.valueTypeName = "int";
      pdValueInt.immutable = immutable;
      pdValueInt.defaultValue = intOption.defaultValue;
      pdValueInt.staticValueSpace = createMinMaxFacetArray(intOption.min, intOption.max);

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         // The inherited checkbox is locked and unlocked together with the value it governs.
         pdInherited.immutable = immutable;
         // In rows the inherited column sits before the value column, which is the reverse of
         // their index order in pds. Keep this order in every builder so the columns line up
         // across rows.
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueInt };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueInt };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an editable int value
    *
    * @param min - lower bound, applied only when less than max
    * @param max - upper bound
    * @param pds - array of PropertyNodeDescriptor
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForInt(int min, int max,
         PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      PropertyNodeDescriptor pdValueInt = new PropertyNodeDescriptor(pds[VAL]);
      pdValueInt.valueTypeName = "int";
      pdValueInt.immutable = false;
      // When min is not below max, e.g. (0, 0) or (5, 3), no range facets are set here, so the
      // value gets no bounds from this method.
      if (min < max) {
         pdValueInt.staticValueSpace = createMinMaxFacetArray(min, max);
      }

      row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueInt };
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI Long option
    *
    * @param longOption - iSCSI Long advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForLongOption(LongOption longOption,
         boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      boolean immutable = (longOption.valueIsReadonly != null)
            ? longOption.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueLong = new PropertyNodeDescriptor(pds[VAL]);
      pdValueLong.valueTypeName = "long";
      pdValueLong.immutable = immutable;
      pdValueLong.defaultValue = longOption.defaultValue;
      // The long bounds are boxed and passed as objects, so the facets carry the option's own
      // types. They are not converted to int.
      pdValueLong.staticValueSpace = createMinMaxFacetArray(longOption.min, longOption.max);

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueLong };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueLong };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI Float option
    *
    * @param floatOption - iSCSI Float advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForFloatOption(
         FloatOption floatOption, boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      boolean immutable = (floatOption.valueIsReadonly != null)
            ? floatOption.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueFloat = new PropertyNodeDescriptor(pds[VAL]);
      pdValueFloat.valueTypeName = "float";
      pdValueFloat.immutable = immutable;
      pdValueFloat.defaultValue = floatOption.defaultValue;
      pdValueFloat.staticValueSpace = createMinMaxFacetArray(floatOption.min, floatOption.max);

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueFloat };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueFloat };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI BOOLEAN option
    *
    * @param booleanOption - iSCSI Boolean advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForBooleanOption(
         BoolOption booleanOption, boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      boolean immutable = (booleanOption.valueIsReadonly != null)
            ? booleanOption.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueBool = new PropertyNodeDescriptor(pds[VAL]);
      pdValueBool.valueTypeName = "boolean";
      pdValueBool.immutable = immutable;
      // Boolean options get no value-space facets. Only the default and the read-only flag carry
      // over.
      pdValueBool.defaultValue = booleanOption.defaultValue;
      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueBool };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueBool };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an editable boolean value
    *
    * @param pds - array of PropertyNodeDescriptor
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForBoolean(
         PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      // This row has no inherited column and no default value, and it is always editable.
      PropertyNodeDescriptor pdValueBool = new PropertyNodeDescriptor(pds[VAL]);
      pdValueBool.valueTypeName = "boolean";
      pdValueBool.immutable = false;
      row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueBool };

      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI STRING option
    *
    * @param strOption - iSCSI String advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForStringOption(
         StringOption strOption, boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      boolean immutable = (strOption.valueIsReadonly != null)
            ? strOption.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueStr = new PropertyNodeDescriptor(pds[VAL]);
      pdValueStr.valueTypeName = "string";
      pdValueStr.immutable = immutable;
      // String options get no value-space facets, so any string is accepted at this level.
      pdValueStr.defaultValue = strOption.defaultValue;

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueStr };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueStr };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for an iSCSI ENUM option
    *
    * @param enumOption - iSCSI ENUM advanced setting
    * @param inheritable - if this setting is inheritable
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForChoiceOption(
         ChoiceOption enumOption, boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      boolean immutable = (enumOption.valueIsReadonly != null)
            ? enumOption.valueIsReadonly.booleanValue() : false;
      PropertyNodeDescriptor pdValueEnu = new PropertyNodeDescriptor(pds[VAL]);
      pdValueEnu.valueTypeName = "string";
      pdValueEnu.immutable = immutable;
      // The default is the key string of the ElementDescription at defaultIndex. An index
      // outside choiceInfo throws here, and a null or empty choiceInfo fails on this line before
      // any facets are built.
      pdValueEnu.defaultValue = enumOption.choiceInfo[enumOption.defaultIndex].key;
      pdValueEnu.staticValueSpace = createChoiceFacetArray(enumOption);

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         pdInherited.immutable = immutable;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueEnu };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueEnu };
      }
      return row;
   }

   /**
    *
    * Helper method to create a TypeNodeDescriptor for the Digest options
    *
    * @param softwareIScsi is the creation of digest option for software or dependent HBA
    * @param inheritable if the setting is inheritable
    * @param pds - PropertyNodeDescriptor[]
    * @return TypeNodeDescriptor
    */
   public static TypeNodeDescriptor createTypeNodeDescriptorForDigestChoiceOption(
         boolean softwareIScsi, boolean inheritable, PropertyNodeDescriptor[] pds) {
      TypeNodeDescriptor row = new TypeNodeDescriptor();

      // Digest rows are always editable and get no default value, whatever the option reports.
      PropertyNodeDescriptor pdValueEnu = new PropertyNodeDescriptor(pds[VAL]);
      pdValueEnu.valueTypeName = "string";
      pdValueEnu.immutable = false;
      pdValueEnu.staticValueSpace = createDigestOptionFacetArray(softwareIScsi);

      if (inheritable) {
         PropertyNodeDescriptor pdInherited = new PropertyNodeDescriptor(pds[INH]);
         // The inherited checkbox for digest rows is never locked.
         pdInherited.immutable = false;
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdInherited,
               pdValueEnu };
      } else {
         row.properties = new PropertyNodeDescriptor[] { pds[OPT], pds[DESC], pdValueEnu };
      }
      return row;
   }

   /**
    * Helper method for creating a facet array for the min-max values
    * @param min Object
    * @param max Object
    * @return XSFacet[]
    */
   public static XSFacet[] createMinMaxFacetArray(Object min, Object max) {

      // Both bounds are inclusive. For example, min 1 and max 10 accept every value from 1 through
      // 10, including the ends. Values are stored as given, including null, with no check that min
      // is below max.
      XSFacet minFacet = new XSFacet();
      minFacet.type = XSFacetType.MININCLUSIVE;
      minFacet.value = min;

      XSFacet maxFacet = new XSFacet();
      maxFacet.type = XSFacetType.MAXINCLUSIVE;
      maxFacet.value = max;

      return new XSFacet[] {minFacet, maxFacet};
   }

   /**
    * Helper method for creating a facet array for choice options
    * @param choiceOption - option whose choices become enumeration facets
    * @return XSFacet[]
    */
   public static XSFacet[] createChoiceFacetArray(ChoiceOption choiceOption) {
      XSFacet[] valueSpace = null;
      // There is one enumeration facet per choice, kept in choiceInfo order, and each pairs the
      // element's key with its label.
      valueSpace = new XSFacet[choiceOption.choiceInfo.length];
      int index = 0;
      for (ElementDescription element : choiceOption.choiceInfo) {
         valueSpace[index] = createOptionFacet(element.key, element.label);
         index++;
      }
      return valueSpace;
   }

   /**
    * Helper method to create the facet array for digest options
    * @param softwareIScsi is the creation of digest option for software or dependent HBA
    * @return XSFacet[]
    */
   public static XSFacet[] createDigestOptionFacetArray(boolean softwareIScsi) {
      XSFacet[] valueSpace;
      // The software case gets four entries: prohibited, discouraged, preferred, required. The
      // other case gets two: prohibited, preferred. The array size must match the highest index
      // filled below, or a slot is left null or the write overflows.
      valueSpace = new XSFacet[softwareIScsi ? 4 : 2];
      // Prohibited and preferred exist in both cases, so their labels are fetched before the
      // branch.
      String prohibited = StorageUtil.getLocalizedString("iScsiAdvancedSettings.digestProhibited");
      String preferred = StorageUtil.getLocalizedString("iScsiAdvancedSettings.digestPreferred");
      valueSpace[0] = createOptionFacet(DIGEST_PROHIBITED, prohibited);
      if (softwareIScsi) {
         String discouraged = StorageUtil.getLocalizedString("iScsiAdvancedSettings.digestDiscouraged");
         String required = StorageUtil.getLocalizedString("iScsiAdvancedSettings.digestRequired");
         valueSpace[1] = createOptionFacet(DIGEST_DISCOURAGED, discouraged);
         valueSpace[2] = createOptionFacet(DIGEST_PREFERRED, preferred);
         valueSpace[3] = createOptionFacet(DIGEST_REQUIRED, required);
      } else {
         valueSpace[1] = createOptionFacet(DIGEST_PREFERRED, preferred);
      }
      return valueSpace;
   }

   /**
    * Helper method for creating a XSFacet option facet
    * @param key: facet key
    * @param value: facet value
    * @return XSFacet
    */
   public static XSFacet createOptionFacet(String key, String value) {
      XSFacet facet = new XSFacet();
      facet.type = XSFacetType.ENUMERATION;
      // NameValuePair is given the value first and the key second, the reverse of this method's
      // parameter order. Callers pass the key first and the display label second, e.g.
      // (DIGEST_REQUIRED, localized label), so swapping these arguments changes what each facet
      // holds.
      facet.value = new NameValuePair(value, key);

      return facet;
   }
}
