package com.vmware.vsphere.client.advancedsettings;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements functionality common for the "Advanced Settings" data objects.
 */
public class AdvancedSettingsUtil {

   /**
    * Orders by key ignoring case, so keys that differ only in case compare equal. Arrays.sort on
    * objects is stable, so such keys keep their input order.
    */
   private static final Comparator<OptionValue> OPTION_VALUE_COMPARATOR =
      new Comparator<OptionValue>() {
         public int compare(OptionValue value1, OptionValue value2) {
            return value1.getKey().compareToIgnoreCase(value2.getKey());
         }
      };

   private static final Comparator<OptionDef> OPTION_DEFINITION_COMPARATOR =
         new Comparator<OptionDef>() {
            public int compare(OptionDef def1, OptionDef def2) {
               return def1.getKey().compareToIgnoreCase(def2.getKey());
            }
         };

   /**
    * Sorts the provided array in place
    */
   public static void sortOptionValues(OptionValue[] values) {
      // Reorders the caller's array itself; nothing new is returned.
      Arrays.sort(values, OPTION_VALUE_COMPARATOR);
   }

   /**
    * Sorts the provided array in place
    */
   public static void sortOptionDefs(OptionDef[] definitions) {
      Arrays.sort(definitions, OPTION_DEFINITION_COMPARATOR);
   }

   /**
    * Converts a key/value option map to an array of option values
    */
   public static OptionValue[] convertOptionMapToOptionValues(Map<String, Object> optionMap) {
      List<OptionValue> result = new ArrayList<>();
      for (Map.Entry<String, Object> rawOptionValue : optionMap.entrySet()) {
         result.add(new OptionValue(rawOptionValue.getKey(), rawOptionValue.getValue()));
      }

      // The result order follows the map's iteration order, so sort afterwards if a fixed order is
      // needed.
      return result.toArray(new OptionValue[0]);
   }

   /**
    * For a specific array of option values and option defs a new array of option values is
    * returned with transformed/converted values.
    *
    * @param values Option values to be transformed.
    * @param definitions The advanced settings definitions used to convert the values.
    *
    * @return Option values with transformed/converted values.
    */
   public static OptionValue[] transformAdvancedSettingsValueTypes(OptionValue[] values,
                                                            OptionDef[] definitions) {
      // If two definitions share a key, the later one in the array wins.
      Map<String, OptionDef> definitionsMap = new HashMap<>();
      for (final OptionDef optionDef : definitions) {
         definitionsMap.put(optionDef.key, optionDef);
      }

      final List<OptionValue> resultList = new ArrayList<OptionValue>();

      for (final OptionValue optionValue : values) {
         final OptionDef optionDef = definitionsMap.get(optionValue.key);
         if (optionDef == null) {
            // Values with no matching definition are copied unchanged.
            resultList.add(new OptionValue(optionValue.key, optionValue.value));
         } else {
            // This updates the input element itself, so the caller's array also sees the converted
            // text. The regex matches a backslash followed by "n", so the literal text Hi\nthere
            // becomes two lines.
            if (optionValue.key.equals("Annotations.WelcomeMessage")) {
               // replace all literal "\n" in the welcome message with new lines
               String parseValue = optionValue.getValue().toString().replaceAll("\\\\n", "\n");
               optionValue.value = parseValue;
            }

            // Only numeric values are converted; see transformAdvancedSettingValueType.
            final Object transformedValue = transformAdvancedSettingValueType(optionValue.value,
                  optionDef);
            resultList.add(new OptionValue(optionValue.key, transformedValue));
         }
      }

      return resultList.toArray(new OptionValue[0]);
   }

   /**
    * Get the metadata type definition for the given OptionType
    */
   public static String getMetadataTypeByOptionType(OptionType optionType) {
      // Returns null for a null type or any type not listed here. ChoiceOption maps to "string",
      // like StringOption.
      String propType = null;

      if (optionType instanceof IntOption) {
         propType = "int";
      } else if (optionType instanceof LongOption) {
         propType = "long";
      } else if (optionType instanceof StringOption) {
         propType = "string";
      } else if (optionType instanceof BoolOption) {
         propType = "boolean";
      } else if (optionType instanceof FloatOption) {
         propType = "float";
      } else if (optionType instanceof ChoiceOption) {
         propType = "string";
      }

      return propType;
   }

   /**
    * Creates optionDef with type StringOption and updates all of its data.
    * This is used for an existing option value with no corresponding optionDef.
    */
   public static OptionDef createDefaultOptionDef(String key) {

      // Every text field is set to an empty string rather than left null, and the value stays
      // editable.
      final StringOption optionType = new StringOption();
      optionType.defaultValue = "";
      optionType.validCharacters = "";
      optionType.valueIsReadonly = false;

      final OptionDef optionDef = new OptionDef();
      optionDef.key = key;
      optionDef.label = "";
      optionDef.summary = "";
      optionDef.optionType = optionType;

      return optionDef;
   }

   /**
    * Returns from the given array the OptionValue with the given key.
    */
   public static OptionValue findOptionValue(OptionValue[] optionValues, String key) {
      // Handle special case, which should never happen
      if (key == null) {
         return null;
      }

      // Keys match exactly and case matters, unlike the sort comparators. The first match wins.
      for (OptionValue optionValue : optionValues) {
         if (key.equals(optionValue.key)) {
            return optionValue;
         }
      }

      return null;
   }

   /**
    * Returns from the given array the OptionDef with the given key.
    */
   public static OptionDef findOptionDef(OptionDef[] optionDefs, String key) throws Exception {
      // Handle special case, which should never happen
      if (key == null) {
         return null;
      }

      // Keys match exactly and case matters. The first match wins, and null is returned when
      // nothing matches.
      for (OptionDef optionDef : optionDefs) {
         if (key.equals(optionDef.key)) {
            return optionDef;
         }
      }

      return null;
   }

   /**
    * Creates an array of name value pairs using the given option values
    */
   public static NameValuePair[] createNameValuePairsFromOptionValues(OptionValue[] optionValues) {
      List<NameValuePair> result = new ArrayList<>();
      for (OptionValue optionValue : optionValues) {
         result.add(new NameValuePair(optionValue.key, optionValue.value));
      }
      return result.toArray(new NameValuePair[0]);
   }

   /**
    * Creates a metadata descriptor object for each of the given OptionDef objects
    */
   public static PropertyNodeDescriptor[] createMetadataFromOptionDefs(OptionDef[] optionDefs,
         boolean editable, boolean useKeyAsTitle) {
      List<PropertyNodeDescriptor> result = new ArrayList<>();

      for (OptionDef optionDef : optionDefs) {
         result
               .add(new PropertyNodeDescriptor(createMetadataFromOptionDef(optionDef, editable,
                     useKeyAsTitle)));
      }

      return result.toArray(new PropertyNodeDescriptor[0]);
   }

   /**
    * Creates metadata descriptor object for a single OptionDef object
    */
   public static PropertyDescriptor createMetadataFromOptionDef(OptionDef optionDef,
         boolean editable, boolean useKeyAsTitle) {

      // The setting is immutable when the caller asks for read-only metadata or the option itself
      // is read-only.
      final boolean valueIsReadonly = optionDef.optionType.valueIsReadonly;
      boolean isImmutable = !editable || valueIsReadonly;
      if (optionDef.getOptionType() instanceof BoolOption) {
         BoolOption boolOptionType = (BoolOption) optionDef.getOptionType();
         // A BoolOption that is not supported is also shown as immutable.
         isImmutable = isImmutable || !boolOptionType.isSupported();
      }

      boolean isOptional = false;
      // String and choice options are optional; the other types are required.
      if (optionDef.getOptionType() instanceof StringOption) {
         isOptional = true;
      }

      if (optionDef.getOptionType() instanceof ChoiceOption) {
         isOptional = true;
      }

      String title = optionDef.label;
      // fall back to the key when the label is null or empty, or when the key is requested
      if (title == null || title.equals("") || useKeyAsTitle) {
         title = optionDef.key;
      }

      PropertyDescriptor propDesc = new PropertyDescriptor();
      propDesc.immutable = isImmutable;
      propDesc.name = optionDef.key;
      propDesc.title = title;
      propDesc.description = getAdvancedSettingLocalizedSummary(optionDef);
      // This may be null for option types not handled by getMetadataTypeByOptionType.
      propDesc.valueTypeName = getMetadataTypeByOptionType(optionDef.optionType);
      propDesc.staticValueSpace = AdvancedSettingsStaticValueSpaceUtil
            .createFromOptionDef(optionDef);
      propDesc.isOptional = isOptional;

      return propDesc;
   }

   /**
    * Returns a new value that is of the number class matching the option type.
    */
   private static Object transformAdvancedSettingValueType(Object value, OptionDef definition) {
      // Non-numeric values and missing definitions pass through unchanged. Narrowing keeps only
      // the low bits: Long 4294967297 becomes Integer 1, and a Double value for a FloatOption
      // loses precision.
      if (value instanceof Number && definition != null) {

         if (definition.optionType instanceof IntOption) {
            return new Integer(((Number) value).intValue());
         }
         if (definition.optionType instanceof LongOption) {
            return new Long(((Number) value).longValue());
         }
         if (definition.optionType instanceof FloatOption) {
            return new Float(((Number) value).floatValue());
         }
         return value;
      }

      return value;
   }


   /**
    * Retrieves the localized summary of the provided option definition, falling back to the
    * option's own summary when no localized message exists
    */
   private static String getAdvancedSettingLocalizedSummary(final OptionDef optionDef) {
      // For key "Foo.Bar" this looks up "EsxHostAdvSettings.Foo.Bar.summary".
      String localizedMessageKey = "EsxHostAdvSettings." + optionDef.key + ".summary";
      String localizedValue = LocalizationUtil.getLocalizedMessage(localizedMessageKey);

      // Getting the key itself back is treated as "no localized message".
      if (localizedValue.equals(localizedMessageKey)) {
         // no localized message, use the original value
         return optionDef.summary;
      }
      return localizedValue;
   }
}
