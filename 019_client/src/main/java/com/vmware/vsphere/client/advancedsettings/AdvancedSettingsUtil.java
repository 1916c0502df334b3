/*
 * Turns option definitions and option values into property metadata, value arrays and name-value
 * pairs for the client. createMetadataFromOptionDefs wraps one descriptor per definition, and each
 * descriptor gets its immutability, optionality, title, type name and allowed value space from its
 * OptionDef; the value space comes from AdvancedSettingsStaticValueSpaceUtil. The other helpers
 * sort by key ignoring case, match values to definitions by key to fix numeric types, and search
 * arrays linearly. The only shared state is two stateless comparators.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsUtil {
   /**
    * Keeps the input order and returns one node per definition; an empty array gives an empty
    * result.
    */
   public static PropertyNodeDescriptor[] createMetadataFromOptionDefs(
      OptionDef[] optionDefs,
      boolean editable,
      boolean useKeyAsTitle)
   {
      List<PropertyNodeDescriptor> result = new ArrayList<PropertyNodeDescriptor>();
      for (OptionDef optionDef: optionDefs) {
         result.add(new PropertyNodeDescriptor(createMetadataFromOptionDef(
            optionDef,
            editable,
            useKeyAsTitle)));
      }
      return result.toArray(new PropertyNodeDescriptor[] {});
   }

   public static PropertyDescriptor createMetadataFromOptionDef(
      OptionDef optionDef,
      boolean editable,
      boolean useKeyAsTitle)
   {
      // A setting is immutable if the caller disallows editing or its type is read-only; a
      // BoolOption is also locked when it reports itself unsupported. For example, editable true,
      // not read-only, but an unsupported BoolOption gives immutable true.
      boolean isImmutable = !editable || optionDef.optionType.valueIsReadonly;
      if (optionDef.getOptionType() instanceof BoolOption) {
         BoolOption boolOptionType = (BoolOption) optionDef.getOptionType();
         isImmutable = isImmutable || !boolOptionType.isSupported();
      }
      // Should value be marked as optional.
      boolean isOptional = false;
      // string option supports empty values.
      if (optionDef.getOptionType() instanceof StringOption) {
         isOptional = true;
      }
      // Choice options are optional like strings; every other type stays required.
      if (optionDef.getOptionType() instanceof ChoiceOption) {
         isOptional = true;
      }

      // Should the metadata name to show key or label of the option value.
      String title = optionDef.label;
      // The key replaces the label when the label is null or empty, or when the caller asks for
      // keys. For example, label "Memory size" with useKeyAsTitle false stays the title, but
      // useKeyAsTitle true shows the key instead.
      if (title == null || title.equals("") || useKeyAsTitle) {
         title = optionDef.key;
      }
      PropertyDescriptor propDesc = new PropertyDescriptor();
      propDesc.immutable = isImmutable;
      propDesc.name = optionDef.key;
      propDesc.title = title;
      propDesc.description = optionDef.summary;
      // This is null for option types not listed in getMetadataTypeByOptionType, and the value
      // space is null for string and boolean options.
      propDesc.valueTypeName = getMetadataTypeByOptionType(optionDef.optionType);
      propDesc.staticValueSpace = AdvancedSettingsStaticValueSpaceUtil.createFromOptionDef(optionDef);
      propDesc.isOptional = isOptional;
      return propDesc;
   }

   /**
    * ChoiceOption maps to "string" because its permitted values are the string keys of its
    * choices; any unlisted type returns null.
    */
   public static String getMetadataTypeByOptionType(OptionType optionType) {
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

   // Orders option values by key, ignoring case.
   private static final Comparator<OptionValue> OPTION_VALUE_COMPARATOR =
            new Comparator<OptionValue>() {
               @Override
               public int compare(OptionValue value1, OptionValue value2) {
                  // A null key throws NullPointerException. Keys equal apart from case keep their
                  // original order because Arrays.sort on objects is stable.
                  return value1.getKey().compareToIgnoreCase(value2.getKey());
               }
            };

   // Orders option definitions by key, ignoring case.
   private static final Comparator<OptionDef> OPTION_DEFINITION_COMPARATOR =
            new Comparator<OptionDef>() {
               @Override
               public int compare(OptionDef def1, OptionDef def2) {
                  return def1.getKey().compareToIgnoreCase(def2.getKey());
               }
            };

   /**
    * Sorts the caller's array in place.
    */
   public static void sortOptionValues(OptionValue[] values) {
      Arrays.sort(values, OPTION_VALUE_COMPARATOR);
   }

   public static void sortOptionDefs(OptionDef[] definitions) {
      Arrays.sort(definitions, OPTION_DEFINITION_COMPARATOR);
   }

   /**
    * The result order follows the map's iteration order, and null values are carried over as they
    * are.
    */
   public static OptionValue[] convertOptionMapToOptionValues(Map<String, Object> optionMap) {
      List<OptionValue> result = new ArrayList<OptionValue>();
       for (Map.Entry<String, Object> rawOptionValue: optionMap.entrySet()) {
          result.add(new OptionValue(rawOptionValue.getKey(), rawOptionValue.getValue()));
       }
      return result.toArray(new OptionValue[] {});
   }

   /**
    * Builds fresh OptionValue objects whose numeric values match each key's declared type; the
    * input array is left untouched. When two definitions share a key, the later one wins in the
    * map.
    */
   public static OptionValue[] transformAdvancedSettingsValueTypes(
            OptionValue[] values, OptionDef[] definitions) {
      Map<String, OptionDef> definitionsMap = new HashMap<>();
      for (OptionDef optionDef : definitions) {
         definitionsMap.put(optionDef.key, optionDef);
      }

      List<OptionValue> resultList = new ArrayList<>();
      for (OptionValue optionValue : values) {
         OptionDef optionDef = definitionsMap.get(optionValue.key);
         if (null == optionDef) {
            // Values without a definition are copied unchanged.
            resultList.add(new OptionValue(optionValue.key, optionValue.value));
         } else {
            Object transformedValue =
                     transformAdvancedSettingValueType(optionValue.value, optionDef);
            resultList.add(new OptionValue(optionValue.key, transformedValue));
         }
      }
      return resultList.toArray(new OptionValue[] {});
   }

   /**
    * Only Number values are converted, by narrowing or widening. For example, Double 2.7 under an
    * IntOption becomes Integer 2 and under a FloatOption becomes Float 2.7f. Strings, booleans and
    * numbers under other option types come back as they are.
    */
   private static Object transformAdvancedSettingValueType(Object value, OptionDef definition) {
      if (value instanceof Number && definition != null) {
         if (definition.optionType instanceof IntOption) {
            return new Integer(((Number)value).intValue());
         } else if (definition.optionType instanceof LongOption) {
            return new Long(((Number)value).longValue());
         } else if (definition.optionType instanceof FloatOption) {
            return new Float(((Number)value).floatValue());
         } else {
            return value;
         }
      } else {
         return value;
      }
   }

   /**
    * Gives an editable string definition with empty defaults; because the label is empty,
    * createMetadataFromOptionDef will use the key as the title.
    */
   public static OptionDef createDefaultOptionDef(String key) {
      StringOption optionType = new StringOption();
      optionType.defaultValue = "";
      optionType.validCharacters = "";
      optionType.valueIsReadonly = false;

      OptionDef optionDef = new OptionDef();
      optionDef.key = key;
      optionDef.label = "";
      optionDef.summary = "";
      optionDef.optionType = optionType;
      return optionDef;
   }

   /**
    * Returns the first value whose key matches exactly, or null for a null key or no match.
    */
   public static OptionValue findOptionValue(OptionValue[] optionValues, String key) {
      if (key == null) {
         return null;
      }
      for (OptionValue optionValue: optionValues) {
         if (key.equals(optionValue.key)) {
            return optionValue;
         }
      }
      return null;
   }

   /**
    * Same first-match search over definitions; callers must handle the declared Exception.
    */
   public static OptionDef findOptionDef(OptionDef[] optionDefs, String key) throws Exception {
      if (key == null) {
         return null;
      }
      for (OptionDef optionDef: optionDefs) {
         if (key.equals(optionDef.key)) {
            return optionDef;
         }
      }
      return null;
   }

   /**
    * Produces one pair per value, in array order.
    */
   public static NameValuePair[] createNameValuePairsFromOptionValues(OptionValue[] optionValues) {
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      for (OptionValue optionValue : optionValues) {
         result.add(new NameValuePair(optionValue.key, optionValue.value));
      }
      return result.toArray(new NameValuePair[] {});
   }
}
