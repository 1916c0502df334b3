package com.vmware.vsphere.client.spbm.impl.formatters;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.Operator;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DescriptiveValue;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.spbm.util.RuleSetUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that turn SPBM profile content into localized display text. Most of them yield
 * empty strings for missing labels or values.
 */
public class FormatterUtil {
   private static final Log _logger = LogFactory.getLog(FormatterUtil.class);

   /**
    * Gets the namespace metadata for a given capability instance.
    */
   public static NamespaceCapabilityMetadata getCapabilityInstanceNamespaceMetadata(
                                 Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
                                 Map<String, Profile> dataServiceProfiles,
                                 CapabilityInstance capabilityInstance) {
      // Data service capabilities are looked up by id.id in dataServiceProfiles and mapped to the
      // vendor namespace of that profile's first sub-profile. All other capabilities use their own
      // namespace. The result is null when no profile, namespace or metadata is found.
      if (MetadataUtil.isDataServiceReferenceCapability(capabilityInstance)) {
         // If this is a data service capability, translate it into the
         // corresponding namespace so that we can look up the metadata
         // by namespace rather than data service Id.
         Profile dataServiceProfile = dataServiceProfiles.get(capabilityInstance.id.id);
         if (dataServiceProfile == null) {
            // No data service profile is known for this capability instance,
            // so ignore it.
            return null;
         }
         String dataServiceProfileNamespace = RuleSetUtil
               .getSubProfileVendorNamespace(RuleSetUtil
                     .getFirstSubProfile(dataServiceProfile));
         if (dataServiceProfileNamespace != null) {
            return namespaceMetadata.get(dataServiceProfileNamespace);
         }
         return null;
      } else {
         return namespaceMetadata.get(capabilityInstance.id.namespace);
      }
   }

   /**
    * Normalizes sub-profiles: data service (or IOFilter) rules and the
    * consumption domain rules are collected into a single "common rules"
    * sub-profile, which is placed before the other sub-profiles. The remaining
    * rules of each sub-profile get a numbered rule set title.
    */
   public static List<SubProfileCapabilityConstraints.SubProfile> getNormalizedSubProfiles(SubProfile[] rawSubProfiles,
                                                                                           Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
                                                                                           Map<String, Profile> dataServiceProfiles,
                                                                                           boolean isDataServiceFeatureSupported) {
      List<SubProfile> normalizedSubProfiles = new ArrayList<SubProfile>();

      SubProfile commonSubProfile = null;
      if (rawSubProfiles != null) {
         // Counts only sub-profiles that produce regular rules, so titles are numbered without
         // gaps. Example: raw sub-profiles A (only IOFilter rules), then B and C, give B index 1
         // and C index 2.
         int regularRuleSetIndex = 1;
         for (SubProfile rawSubProfile : rawSubProfiles) {
            List<CapabilityInstance> commonCapabilities = new ArrayList<CapabilityInstance>();
            List<CapabilityInstance> regularCapabilities = new ArrayList<CapabilityInstance>();
            // Consumption domain capabilities.
            List<CapabilityInstance> consumptionDomainCapabilities = new ArrayList<CapabilityInstance>();
            // Allocate capabilities between "common", "regular" and "consumption domain".
            if (rawSubProfile.capability != null) {
               for (CapabilityInstance capabilityInstance : rawSubProfile.capability) {
                  // With the data service feature, a capability is common when its namespace
                  // metadata has a VaioDataServiceInfo line of service. Without the feature, it is
                  // common when its namespace is IOFILTERS in any letter case.
                  if (isDataServiceFeatureSupported) {
                     NamespaceCapabilityMetadata namespaceCapabilityMetadata = getCapabilityInstanceNamespaceMetadata(
                           namespaceMetadata, dataServiceProfiles,
                           capabilityInstance);
                     if (namespaceCapabilityMetadata != null
                           && namespaceCapabilityMetadata.lineOfServiceInfo != null
                           && namespaceCapabilityMetadata.lineOfServiceInfo instanceof VaioDataServiceInfo) {
                        commonCapabilities.add(capabilityInstance);
                     } else {
                        allocateCapabilities(capabilityInstance, consumptionDomainCapabilities, regularCapabilities);
                     }
                  } else {
                     if ("IOFILTERS".equalsIgnoreCase(capabilityInstance.id.namespace)) {
                        commonCapabilities.add(capabilityInstance);
                     } else {
                        allocateCapabilities(capabilityInstance, consumptionDomainCapabilities, regularCapabilities);
                     }
                  }
               }
            }
            // The common sub-profile is created only once, from the first
            // sub-profile that has common or consumption domain capabilities.
            if (commonSubProfile == null) {
               // Insert the consumption domain capabilities into the common subprofile.
               commonCapabilities.addAll(consumptionDomainCapabilities);
               // No empty common sub-profile is added. It is appended when first created, ahead of
               // the regular rules of the same raw sub-profile but after those of earlier ones.
               // Once it exists, the common and consumption domain capabilities of later
               // sub-profiles are not added anywhere.
               if (!commonCapabilities.isEmpty()) {
                  commonSubProfile = RuleSetUtil.createSubProfile(
                     PbmUtil.getLocalizedString("profile.content.commonRules.title"),
                     commonCapabilities);
                  normalizedSubProfiles.add(commonSubProfile);
               }
            }

            if (!regularCapabilities.isEmpty()) {
               // If we have regular capabilities for this subprofile, re-number the capabilities with a 'rule set title'
               SubProfile regularSubProfile = RuleSetUtil.createSubProfile(
                  rawSubProfile.name, regularCapabilities);
               // Below code derives the vendor namespace internally.
               NamespaceCapabilityMetadata persistenceNamespace = RuleSetUtil
                     .getSubProfilePersistenceNamespace(regularSubProfile,
                           namespaceMetadata);
               // The title may carry no namespace part when no persistence namespace metadata is
               // found.
               String localizedNamespaceTitle = null;
               if (persistenceNamespace != null) {
                  localizedNamespaceTitle = MetadataUtil
                        .getLocalizedNamespaceTitle(persistenceNamespace);
               }
               // The raw sub-profile name is replaced by the numbered rule set title.
               regularSubProfile.name = RuleSetUtil.getRuleSetTitle(
                     regularRuleSetIndex, localizedNamespaceTitle);
               regularRuleSetIndex++;
               normalizedSubProfiles.add(regularSubProfile);
            }
         }
      }

      return normalizedSubProfiles;
   }

   /**
    * Retrieves the localized line of service name or {@code lineOfService}
    * if there is no localized string.
    */
   public static String getLocalizedLineOfService(String lineOfService) {
      String localizationKey = "lineOfService." + lineOfService;
      String localizedLineOfService = PbmUtil.getLocalizedString(localizationKey);

      // A lookup that returns its own key means no translation exists, so the raw value is shown.
      // Example: "gold" looks up "lineOfService.gold" and stays "gold" if untranslated.
      if (localizationKey.equals(localizedLineOfService)) {
         return lineOfService;
      }

      return localizedLineOfService;
   }

   /**
    * Gets an appropriate "provider" label based on the type of category (provider vs storage
    * type for the capability). Persistence capabilities use the storage type label, all
    * others use the provider label.
    * @param lineOfService A line of service for a given capability
    */
   public static String getProviderLabel(String lineOfService) {
      // Null or any other line of service gets the provider label.
      if (LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString().equals(lineOfService)) {
         return PbmUtil.getLocalizedString("profile.content.category.storageTypeLabel");
      }

      return PbmUtil.getLocalizedString("profile.content.category.providerLabel");
   }

   /**
    * Gets the capability label or empty string if there is no label.
    */
   public static String getCapabilityLabel(CapabilityMetadata capabilityMetadata) {
      if (capabilityMetadata != null && capabilityMetadata.summary != null &&
         capabilityMetadata.summary.label != null) {
         return capabilityMetadata.summary.label;
      }

      return "";
   }

   /**
    * Gets the property metadata label or empty string if there is no label.
    */
   public static String getPropertyMetadataLabel(PropertyMetadata propertyMetadata) {
      if (propertyMetadata != null && propertyMetadata.summary != null &&
         propertyMetadata.summary.label != null) {
         return propertyMetadata.summary.label;
      }

      return "";
   }

   /**
    * Gets a tag capability label for a given property instance. If the property
    * instance is marked as NOT then the "not tagged with" title is used for the
    * label.
    */
   public static String getTagCapabilityLabel(PropertyMetadata propertyMetadata,
                                              PropertyInstance propertyInstance) {
      String propertyNameKey = "profile.content.tags.taggedWithTitle";
      // A null operator, or any operator other than NOT, uses the tagged-with title.
      if (propertyInstance.operator != null && Operator.NOT.toString().equals(propertyInstance.operator)) {
         propertyNameKey = "profile.content.tags.notTaggedWithTitle";
      }

      if (propertyMetadata != null) {
         return PbmUtil.getLocalizedString(propertyNameKey, getPropertyMetadataLabel(propertyMetadata));
      }

      // Without metadata, fall back to the missing tag category label.
      return PbmUtil.getLocalizedString(propertyNameKey, PbmUtil.getLocalizedString("profile.content.tags.missingTagCategory"));
   }

   /**
    * Gets a parsed display string for a given object value based on the type
    * provided in {@code typeInfo}.
    */
   public static String getStringValue(Object value, TypeInfo typeInfo) {
      // A null value returns before typeInfo is read. Any other value needs a non-null typeInfo.
      if (value == null) {
         return "";
      } else if (BuiltinTypesEnum.XSD_BOOLEAN.toString().equals(typeInfo.typeName)) {
         // Only Boolean.TRUE counts as true. The string "true" or any other value shows the false
         // label.
         if (Boolean.TRUE.equals(value)) {
            return PbmUtil.getLocalizedString("profile.content.booleanValues.true");
         } else {
            return PbmUtil.getLocalizedString("profile.content.booleanValues.false");
         }
      } else if (BuiltinTypesEnum.VMW_TIMESPAN.toString().equals(typeInfo.typeName)) {
         if (!(value instanceof TimeSpan)) {
            return "";
         } else {
            return TimeSpanUtil.timeSpanToString((TimeSpan) value);
         }
      } else if (BuiltinTypesEnum.XSD_STRING.toString().equals(typeInfo.typeName)) {
         if (!(value instanceof String)) {
            _logger.error("Invalid XSD_STRING value: " + value);
            return "";
         } else {
            return (String) value;
         }
      } else if (BuiltinTypesEnum.XSD_DOUBLE.toString().equals(typeInfo.typeName) ||
         BuiltinTypesEnum.XSD_LONG.toString().equals(typeInfo.typeName) ||
         BuiltinTypesEnum.XSD_INT.toString().equals(typeInfo.typeName)) {
         // All three numeric types are parsed through Double from toString, so longs above 2^53
         // lose precision. Example: "1.23456" is shown as "1.235" in an English locale.
         Number doubleValue;
         try {
            doubleValue = Double.valueOf(value.toString());
         } catch (NumberFormatException e) {
            _logger.error(String.format("Invalid %s value: %s",
                                        typeInfo.typeName,
                                        value),
                          e);
            return "";
         }
         return formatNumber(doubleValue);
      } else {
         _logger.error("Unsupported typeInfo: " + typeInfo.typeName);
         // Unknown types are still shown via toString after logging.
         return value.toString();
      }
   }

   /**
    * Formats a {@link Number} according to the locale.
    */
   public static String formatNumber(Number number) {
      // The locale's default NumberFormat keeps at most three fraction digits, so 0.12345 prints
      // as "0.123" in English and 2.5 prints as "2,5" in German.
      return NumberFormat.getInstance(ResourceUtil.getLocale()).format(number.doubleValue());
   }

   /**
    * Formats a {@link Number} according to the locale.
    * Uses the specified value for the maximum fraction digits.
    */
   public static String formatNumber(Number number, int precision) {
      NumberFormat numberFormat = NumberFormat.getInstance(ResourceUtil.getLocale());
      // precision only caps the fraction digits and adds no trailing zeros, so 0.5 with precision
      // 4 prints "0.5".
      numberFormat.setMaximumFractionDigits(precision);
      return numberFormat.format(number.doubleValue());
   }
   
   /**
    * Gets a list of label/value pairs based on a set of allowed values.
    * Each DescriptiveValue will map to its corresponding label and value.
    * All non {@link DescriptiveValue}s will have labels that are parsed
    * based on the {@code typeInfo} object.
    * Example: If the following list of allowed values is provided:
    *    'True', 'False', and "My Description" (w/ value A),
    * then the following label/value pairs will be returned:
    *    ("True", True), ("False", False), ("My Description", A)
    */
   private static List<LabelValuePair> getLocalizedLabelValues(DiscreteSet allowedValues, TypeInfo typeInfo) {
      List<LabelValuePair> result = new ArrayList<LabelValuePair>();

      if (allowedValues == null || allowedValues.values == null) {
         return result;
      }

      // The label is reset for each descriptive value. A missing or empty description label falls
      // back to the value formatted by typeInfo.
      String label = null;
      for (Object allowedValue : allowedValues.values) {
         if (allowedValue instanceof DescriptiveValue) {
            label = null;
            DescriptiveValue descriptiveValue = (DescriptiveValue)allowedValue;
            if (descriptiveValue.description != null
                  && StringUtils.isNotEmpty(descriptiveValue.description.label)) {
               label = descriptiveValue.description.label;
            } else {
               label = getStringValue(descriptiveValue.value, typeInfo);
            }
            result.add(new LabelValuePair(label, descriptiveValue.value));
         } else {
            result.add(new LabelValuePair(getStringValue(allowedValue, typeInfo), allowedValue));
         }
      }

      return result;
   }

   /**
    * Get the formatted value for a property of a capability of a VM storage
    * profile. If no allowed values are provided then this function behaves the
    * same as calling getStringValue(). The value is matched against a set of
    * allowed values. If a match is found, then the label from the set of allowed
    * values is used, otherwise a formatted value is returned according to the
    * {@code typeInfo} parameter.
    *
    * @param value the value of the property instance
    * @param typeInfo the type info for the property instance, such as XSD_STRING
    * @param allowedValues the discrete set allowed values for the property instance
    * @param showMissingSuffix flag specifying whether the formatted value needs a
    * 'not allowed' suffix appended.
    */
   public static String getPropertyValue(Object value,
                                         TypeInfo typeInfo,
                                         DiscreteSet allowedValues,
                                         boolean showMissingSuffix) {
      if (value == null) {
         return "";
      }

      if (allowedValues == null) {
         return getStringValue(value, typeInfo);
      }

      List<LabelValuePair> allowedLabelValuePairs = getLocalizedLabelValues(allowedValues, typeInfo);
      for (LabelValuePair labelValuePair : allowedLabelValuePairs) {
         // The first equal value wins. Matching uses equals, so the boxed types must agree:
         // Integer 1 does not match Long 1.
         if (value.equals(labelValuePair.value)) {
            return labelValuePair.label;
         }
      }

      // No allowed value matched. The suffix marking the value as outside the allowed set is added
      // only when requested.
      String formattedValue = getStringValue(value, typeInfo);
      if (showMissingSuffix) {
         formattedValue = PbmUtil.getLocalizedString("profile.content.missingAllowedValue", formattedValue);
      }

      return formattedValue;
   }

   /**
    * Gets a list of string values for a discrete set of values. Each formatted value
    * is obtained by a call to getPropertyValue() passing into the {@code typeInfo}
    * and {@code allowedValues} parameters.
    */
   public static List<String> getDiscreteSetValues(DiscreteSet values,
                                                   DiscreteSet allowedValues,
                                                   TypeInfo typeInfo,
                                                   boolean showMissingSuffix) {
      List<String> formattedValues = new ArrayList<String>();

      if (values == null || values.values == null) {
         return formattedValues;
      }

      String formattedLabel;
      for (Object value : values.values) {
         formattedLabel = FormatterUtil.getPropertyValue(value, typeInfo, allowedValues, showMissingSuffix);
         formattedValues.add(formattedLabel);
      }

      return formattedValues;
   }

   /**
    * Gets a list of formatted tag values for a property instance with a discrete
    * set of values. Each string value is obtained by a call to getPropertyValue()
    * passing in the propertyInstance type and the allowedValues discrete set to obtain
    * parsed values.
    */
   public static List<String> getTagValues(PropertyInstance propertyInstance, PropertyMetadata propertyMetadata) {
      List<String> tagValues = new ArrayList<String>();

      // If this is a discrete set of tag values, display them so the user knows what
      // tag values have been associated with the capability
      if (propertyInstance != null
            && propertyInstance.value != null
            && propertyInstance.value instanceof DiscreteSet) {

         // When no allowed values are known, an empty set is passed on instead of null. Every tag
         // then takes the no-match path and gets the missing suffix. With null, getPropertyValue
         // would skip both the matching and the suffix.
         DiscreteSet validTags = MetadataUtil.tryGetAllowedValueAsSet(propertyMetadata);

         if (validTags == null) {
            validTags = new DiscreteSet();
         }

         TypeInfo typeInfo;
         if (propertyMetadata != null) {
            typeInfo = propertyMetadata.type;
         } else {
            // Without metadata, the tag values are formatted as strings.
            typeInfo = new TypeInfo();
            typeInfo.typeName = BuiltinTypesEnum.XSD_STRING.toString();
         }

         DiscreteSet tagSet = (DiscreteSet) propertyInstance.value;
         return getDiscreteSetValues(tagSet, validTags, typeInfo, true);
      }

      // Empty when the instance is null or its value is not a DiscreteSet.
      return tagValues;
   }

   /**
    * Get the VSAN cache reservation property value formatted in percentage.
    */
   public static String getVsanCacheReservationPropertyValue(PropertyInstance propertyInstance) {
      // Only numeric values are formatted; anything else yields null.
      if (propertyInstance.value instanceof Number) {
         // The raw value is divided by 10000 to get the percentage.
         BigDecimal rawValue = BigDecimal.valueOf(((Number) propertyInstance.value).longValue());
         // Example: a raw 12345 gives 1.2345 and prints "1.2345", and 5000 gives 0.5. Any fraction
         // in the raw value is dropped by longValue, and dividing a long by 10000 at scale 4 is
         // exact.
         BigDecimal percentValue = rawValue.divide(BigDecimal.valueOf(10000L), 4, RoundingMode.FLOOR);
         // 4 is the precision that we want.
         return FormatterUtil.formatNumber(percentValue, 4);
      } else {
         return null;
      }
   }
   
   /**
    * Allocates {@code capabilityInstance} to the corresponding lists based on the namespace.
    * Consumption domain capabilities are placed into a separate list.
    */
   private static void allocateCapabilities(CapabilityInstance capabilityInstance,
         List<CapabilityInstance> consumptionDomainCapabilities,
         List<CapabilityInstance> regularCapabilities) {
      // The namespace match ignores case. Every other capability is regular.
      if ("com.vmware.storage.consumptiondomain".equalsIgnoreCase(capabilityInstance.id.namespace)) {
         consumptionDomainCapabilities.add(capabilityInstance);
      } else {
         regularCapabilities.add(capabilityInstance);
      }
   }
}
