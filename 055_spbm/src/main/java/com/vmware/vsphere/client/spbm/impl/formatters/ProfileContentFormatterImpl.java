/*
 * Turns a storage policy profile and its namespace capability metadata into display content: an
 * ordered list of sections, each holding categories of labeled property values.
 * formatProfileContent formats a data service policy as one section. Any other profile gets a
 * general section followed by one section per normalized rule set. When the data service feature
 * is supported, a rule set's capabilities are grouped by line of service and each group becomes a
 * category; otherwise they share one untitled category. A per-section FormatResult flag records
 * any failed metadata lookup, and that section then carries a localized warning.
 */
package com.vmware.vsphere.client.spbm.impl.formatters;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinGenericTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.ProfileContentFormatter;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.data.profile.content.CategoryData;
import com.vmware.vsphere.client.spbm.data.profile.content.MessageItem;
import com.vmware.vsphere.client.spbm.data.profile.content.ProfileContent;
import com.vmware.vsphere.client.spbm.data.profile.content.PropertyData;
import com.vmware.vsphere.client.spbm.data.profile.content.SectionData;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;
import com.vmware.vsphere.client.spbm.util.RuleSetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ProfileContentFormatterImpl implements ProfileContentFormatter {

   private QueryExecutor _queryExecutor;

   /**
    * Constructs a new ProfileContentFormatterImpl.
    * @param queryExecutor a query executor
    */
   public ProfileContentFormatterImpl(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   @Override
   public ProfileContent formatProfileContent(
         Profile profile,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         Map<String, Object> properties,
         Map<String, Profile> nestedProfilesMap,
         PbmService pbmService,
         String vcGuid) {
      // Data service policies skip both the general section and the rule set sections; properties,
      // nestedProfilesMap, pbmService and vcGuid are not used on this path.
      if (isDsp(profile)) {
         return formatDspContent(
               profile, namespaceMetadata);
      }

      ArrayList<SectionData> profileSections =
            new ArrayList<>();

      // The general section is added first, so even a profile without constraints, or one that is
      // not capability based, yields one section with its name and description.
      profileSections.add(createGeneralSection(profile.name, profile.description));

      if (profile instanceof CapabilityBasedProfile) {
         CapabilityBasedProfile capabilityProfile = (CapabilityBasedProfile) profile;
         // Only sub-profile constraints produce rule set sections; any other constraint type
         // leaves the result with just the general section.
         if (capabilityProfile.constraints != null &&
            capabilityProfile.constraints instanceof SubProfileCapabilityConstraints) {
            profileSections.addAll(getProfileRuleSetSections(
                  (SubProfileCapabilityConstraints)capabilityProfile.constraints,
                  namespaceMetadata,
                  properties,
                  nestedProfilesMap,
                  pbmService,
                  vcGuid));
         }
      }

      return ProfileContent.newInstance(profileSections);
   }

   /**
    * Checks if profile category is equal to DSP.
    * @param profile the profile
    * @return true if the profile is DSP, false otherwise
    */
   private boolean isDsp(Profile profile) {
      // Equals is called on the enum constant's string, so a null profileCategory simply yields
      // false.
      if(profile instanceof CapabilityBasedProfile) {
         return CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(
            ((CapabilityBasedProfile) profile).profileCategory);
      }
      return false;
   }

   /**
    * Formats DSP profiles. Outputs name, description, provider namespace and
    * the rules of the first rule set as properties in a single section.
    * @param profile the profile with category Data Service Policy
    * @param namespaceMetadata namespace metadata used to determine namespace for
    *                 the DSP instance
    * @return content containing formatted profile data
    */
   private ProfileContent formatDspContent(
         Profile profile,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      // Collects whether any metadata lookup failed while the single DSP category is built.
      FormatResult formatResult = new FormatResult();
      // A null header and a false collapsable flag give one untitled, non-collapsible category
      // holding every DSP row.
      CategoryData profileContent =
         getDataServiceCategoryContent(null, false, profile, namespaceMetadata, formatResult);

      // The section itself also has no title.
      SectionData sectionData = SectionData.newInstance(null, new CategoryData[]{profileContent});
      if (formatResult.hasMissingMetadata) {
         sectionData.messages = new MessageItem[]{
            MessageItem.newWarning(
               PbmUtil.getLocalizedString("profile.content.missingMetadataWarning"))};
      }

      return ProfileContent.newInstance(Arrays.asList(sectionData));
   }

   /**
    * Creates a profile content section from rule sets which are under SubProfileCapabilityConstraints.
    */
   private List<SectionData> getProfileRuleSetSections(
         SubProfileCapabilityConstraints subProfileCapabilityConstraints,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         Map<String, Object> properties,
         Map<String, Profile> nestedProfilesMap,
         PbmService pbmService,
         String vcGuid) {
      ArrayList<SectionData> ruleSetSections = new ArrayList<>();
      // A null rule set array yields no sections, leaving only the general section in the caller's
      // result.
      if (subProfileCapabilityConstraints.subProfiles == null) {
         return ruleSetSections;
      }
      // Rule sets are normalized before formatting, with the data service feature support result
      // passed through; the loop below formats the normalized list, not the raw array.
      List<SubProfileCapabilityConstraints.SubProfile> normalizedSubProfiles =
            FormatterUtil.getNormalizedSubProfiles(
               subProfileCapabilityConstraints.subProfiles,
               namespaceMetadata,
               nestedProfilesMap,
               pbmService.isFeatureSupported(
                     "dataService"));

      for (SubProfileCapabilityConstraints.SubProfile subProfile : normalizedSubProfiles) {
         // Each rule set gets its own FormatResult, so a missing-metadata warning is attached only
         // to the section whose capabilities triggered it.
         FormatResult formatResult = new FormatResult();
         List<CategoryData> subProfileCategories = new ArrayList<>();


         // With the data service feature, capabilities are split into one category per line of
         // service; without it, all of them go into a single untitled, non-collapsible category.
         if (pbmService.isFeatureSupported("dataService")) {

            List<CapabilityGroup> capabilityGroups =
               groupCapabilitiesByLineOfService(
                  subProfile.capability, namespaceMetadata, nestedProfilesMap, formatResult);

            for (CapabilityGroup capabilityGroup : capabilityGroups) {
               CategoryData capabilityGroupContent =
                  getCapabilityCategoryContent(
                     capabilityGroup, namespaceMetadata, properties, nestedProfilesMap, formatResult, vcGuid);
               // A null category means a referenced data service policy was not in
               // nestedProfilesMap; the group is dropped and the flag is already set.
               if (capabilityGroupContent != null) {
                  subProfileCategories.add(capabilityGroupContent);
               }
            }
         } else {
            List<PropertyData> capabilityContent =
               getSubProfileCapabilities(
                  subProfile, namespaceMetadata, formatResult);
            subProfileCategories.add(CategoryData.newInstance(null, false, capabilityContent));
         }

         // The section is titled with the rule set's name.
         SectionData subProfileContent = SectionData.newInstance(subProfile.name, subProfileCategories);
         if (formatResult.hasMissingMetadata) {
            subProfileContent.messages = new MessageItem[] {
               MessageItem.newWarning(
                  PbmUtil.getLocalizedString("profile.content.missingMetadataWarning"))};
         }
         ruleSetSections.add(subProfileContent);
      }

      return ruleSetSections;
   }

   /**
    * Returns property rows for a rule set's capabilities in array order, skipping those for which
    * getCapabilityContent returns null; a null capability array gives an empty list.
    */
   private List<PropertyData> getSubProfileCapabilities(
      SubProfileCapabilityConstraints.SubProfile subProfile,
      Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
      FormatResult formatResult) {
      List<PropertyData> capabilityContent = new ArrayList<>();
      if (subProfile.capability != null) {
         for (CapabilityInstance capabilityInstance : subProfile.capability) {
            PropertyData propertyData =
               getCapabilityContent(
                  capabilityInstance, namespaceMetadata, formatResult);
            if (propertyData != null) {
               capabilityContent.add(propertyData);
            }
         }
      }
      return capabilityContent;
   }

   /**
    * Groups a list of CapabilityInstances by LoS and returns them
    * @return a List of CapabilityGroup objects, which contains capabilities grouped by a lineOfService
    */
   private List<CapabilityGroup> groupCapabilitiesByLineOfService(
      CapabilityInstance[] capabilityInstances,
      Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
      Map<String, Profile> nestedProfilesMap,
      FormatResult formatResult) {
      // The list keeps groups in the order their line of service is first seen, while the map
      // finds an existing group by key. For example, capabilities with lines of service A, B, A
      // give two groups: A holding the first and third, B holding the second.
      List<CapabilityGroup> capabilityGroups = new ArrayList<>();

      Map<String, CapabilityGroup> capabilityGroupsIndex = new HashMap<>();

      if (capabilityInstances != null) {
         for (CapabilityInstance capabilityInstance : capabilityInstances) {
            String namespaceLineOfService;
            // Tag capabilities need no namespace metadata here; they always go into the
            // persistence group.
            if ("http://www.vmware.com/storage/tag".equals(capabilityInstance.id.namespace)) {
               namespaceLineOfService = LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString();
            } else {
               NamespaceCapabilityMetadata capabilityNamespace = FormatterUtil.getCapabilityInstanceNamespaceMetadata(
                     namespaceMetadata, nestedProfilesMap, capabilityInstance);

               // A capability whose namespace or line of service cannot be resolved is left out of
               // every group, so it appears in no category, and the warning flag is set.
               if (capabilityNamespace == null) {
                  formatResult.hasMissingMetadata = true;
                  continue;
               }

               namespaceLineOfService = MetadataUtil.getNamespaceLineOfService(capabilityNamespace);

               //this can happen if no namespace metadata for a namespace associated with this capability
               if (namespaceLineOfService == null) {
                  formatResult.hasMissingMetadata = true;
                  continue;
               }
            }

            // The group is added to the list and the map together, so both always refer to the
            // same group objects.
            if (!capabilityGroupsIndex.containsKey(namespaceLineOfService)) {
               CapabilityGroup capabilityGroup = new CapabilityGroup(namespaceLineOfService);
               capabilityGroups.add(capabilityGroup);
               capabilityGroupsIndex.put(namespaceLineOfService, capabilityGroup);
            }

            capabilityGroupsIndex.get(namespaceLineOfService).addCapabilityInstance(capabilityInstance);
         }
      }

      return capabilityGroups;
   }

   /**
    * Builds the category for one group. It returns null only when the group references a data
    * service policy that is missing from nestedProfilesMap.
    */
   private CategoryData getCapabilityCategoryContent(
     CapabilityGroup capabilityGroup,
     Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
     Map<String, Object> profileProperties,
     Map<String, Profile> nestedProfilesMap,
     FormatResult formatResult,
     String vcGuid) {

      // A group made of a single data service reference is shown as the referenced policy's own
      // content; the policy is looked up by the capability id's id field.
      if (capabilityGroup.isDataServiceReference()) {
         Profile dataServiceProfile = nestedProfilesMap
               .get(capabilityGroup.capabilityInstances.get(0).id.id);
         if (dataServiceProfile == null) {
            // The referenced data service policy is not available
            formatResult.hasMissingMetadata = true;
            return null;
         }
         // The header combines the localized line of service with the referenced policy's name,
         // and the category is collapsible.
         return getDataServiceCategoryContent(
           getDataServiceCategoryHeader(capabilityGroup.lineOfService, dataServiceProfile.name),
           true,
           dataServiceProfile,
           namespaceMetadata,
           formatResult);
      }

      // Consumption domain capabilities get their own header and no provider property
      boolean containsConsumptionDomainNamespace = capabilityGroup.capabilityInstances
            .stream()
            .filter(capabilityInstance ->
               "com.vmware.storage.consumptiondomain"
               .equals(capabilityInstance.id.namespace)).findFirst().isPresent();

      // Consumption domain groups are titled with that namespace's title; other groups use the
      // localized line of service, with a custom label unless the line of service is persistence.
      String customCategoryHeader = getCustomHeader(
         capabilityGroup, namespaceMetadata, containsConsumptionDomainNamespace);
      List<PropertyData> customCategoryProperties = new ArrayList<>();
      // The first capability in the group whose namespace is a vendor namespace decides the
      // provider; null when none is.
      String vendorNamespace = capabilityGroup.getCapabilitiesVendorNamespace();

      // Display the provider namespace title
      if (!containsConsumptionDomainNamespace &&
         vendorNamespace != null &&
         namespaceMetadata.containsKey(vendorNamespace)) {
         // The provider row is added only when the vendor namespace has metadata; if not, the
         // group has no provider row and no warning is raised here.
         String localizedNamespace = MetadataUtil.getLocalizedNamespaceTitle(namespaceMetadata.get(vendorNamespace));
         customCategoryProperties.add(
            PropertyData.newInstance(
               FormatterUtil.getProviderLabel(capabilityGroup.lineOfService),
               new String[]{localizedNamespace}));
      }

      List<CapabilityInstance> capabilityInstances = capabilityGroup.capabilityInstances;

      // Handle VSAN capabilities separately
      if (VsanCapabilitiesFormatter.isVsanNamespace(vendorNamespace)) {
         // The OR keeps a flag already set by earlier lookups; assigning the helper's result alone
         // could clear it.
         formatResult.hasMissingMetadata = formatResult.hasMissingMetadata ||
            VsanCapabilitiesFormatter.hasMissingMetadata(capabilityInstances, namespaceMetadata);

         // VSAN rows are placed after the provider row and before the rows of any other
         // capabilities in the group.
         List<PropertyData> vsanProperties =
               VsanCapabilitiesFormatter.getVsanRuleProperties(capabilityInstances, namespaceMetadata, profileProperties, new VcEnvironmentChecker(), vcGuid);
         customCategoryProperties.addAll(vsanProperties);

         // Only the non VSAN capabilities are formatted below
         List<CapabilityInstance> nonVsanCapabilities = new ArrayList<>();
         // The filter checks each capability's own namespace, so VSAN capabilities are not
         // formatted a second time, while others in a mixed group still go through
         // getCapabilityContent below.
         for (CapabilityInstance capabilityInstance : capabilityInstances) {
            if (!VsanCapabilitiesFormatter.isVsanNamespace(capabilityInstance.id.namespace)) {
               nonVsanCapabilities.add(capabilityInstance);
            }
         }
         capabilityInstances = nonVsanCapabilities;
      }

      // Remaining capabilities keep their group order; capabilities for which getCapabilityContent
      // returns null add no row.
      for (CapabilityInstance capabilityInstance : capabilityInstances) {
        PropertyData propertyData =
           getCapabilityContent(capabilityInstance, namespaceMetadata, formatResult);
        if (propertyData != null) {
           customCategoryProperties.add(propertyData);
        }
      }

      // Line of service categories are collapsible, unlike the untitled category used when the
      // data service feature is unsupported.
      return CategoryData.newInstance(customCategoryHeader, true, customCategoryProperties);
   }

   /**
    * Produces the same header pattern getCustomHeader uses, but with the referenced policy's name
    * in place of the custom label.
    */
   private String getDataServiceCategoryHeader(String lineOfService, String profileName) {
      return PbmUtil.getLocalizedString("profile.content.category.header",
         FormatterUtil.getLocalizedLineOfService(lineOfService),
         profileName);
   }

   /**
    * Rows are name and description, then, when metadata allows, the provider title and the rules
    * of the policy's first rule set.
    */
   private CategoryData getDataServiceCategoryContent(
         String categoryHeader,
         boolean collapsable,
         Profile dataServiceProfile,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         FormatResult formatResult) {
      // Display name, description and namespace properties of a DSP.
      List<PropertyData> profileProperties = new ArrayList<>();
      profileProperties.add(PropertyData.newInstance(
         PbmUtil.getLocalizedString("profile.content.general.name"),
         new String[]{dataServiceProfile.name}));
      profileProperties.add(PropertyData.newInstance(
         PbmUtil.getLocalizedString("profile.content.general.description"),
         new String[]{dataServiceProfile.description}));
      // Only the first rule set of the policy is shown; rule sets after it contribute no rows.
      SubProfileCapabilityConstraints.SubProfile subProfile =
         RuleSetUtil.getFirstSubProfile(dataServiceProfile);
      String dataServiceProfileNamespace = RuleSetUtil.getSubProfileVendorNamespace(subProfile);
      // When there is no first rule set or its namespace lacks metadata, only name and description
      // are shown and the warning flag is set.
      if (subProfile != null &&
         namespaceMetadata.containsKey(dataServiceProfileNamespace)) {
         String localizedNamespace =
            MetadataUtil.getLocalizedNamespaceTitle(
               namespaceMetadata.get(dataServiceProfileNamespace));
         profileProperties.add(PropertyData.newInstance(
            PbmUtil.getLocalizedString("profile.content.category.providerLabel"),
            new String[]{localizedNamespace}));

         // Rules follow the provider row and are formatted exactly like rule set capabilities
         // without the data service feature.
         profileProperties.addAll(getSubProfileCapabilities(
            subProfile, namespaceMetadata, formatResult));
      } else {
         formatResult.hasMissingMetadata = true;
      }

      return CategoryData.newInstance(categoryHeader, collapsable, profileProperties);
   }

   /**
    * Returns one row per capability, or null. A null capability or one without constraints is
    * dropped without setting the flag, unlike a capability with missing metadata.
    */
   private PropertyData getCapabilityContent(
         CapabilityInstance capabilityInstance,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         FormatResult formatResult) {
      if (capabilityInstance == null || capabilityInstance.constraint == null ||
         capabilityInstance.constraint.length == 0) {
         return null;
      }

      // Metadata is looked up directly by the instance's namespace here, whereas grouping resolves
      // it through FormatterUtil with the nested profiles.
      NamespaceCapabilityMetadata capabilityNamespace =
         namespaceMetadata.get(capabilityInstance.id.namespace);
      CapabilityMetadata capabilityMetadata = null;
      if (capabilityNamespace != null) {
         capabilityMetadata =
            MetadataUtil.getCapabilityMetadata(capabilityNamespace.capabilityMetadata, capabilityInstance.id);
      }

      // The tag check comes before the metadata null check, so tag capabilities are shown even
      // when their namespace has no metadata.
      if ("http://www.vmware.com/storage/tag".equals(capabilityInstance.id.namespace)) {
         return getTagCapabilityContent(capabilityInstance, capabilityMetadata);
      }

      // A non-tag capability without metadata is dropped and flagged.
      if (capabilityMetadata == null) {
         formatResult.hasMissingMetadata = true;
         return null;
      }

      // A capability with a single property and no nested properties is titled with that
      // property's label; one with multiple nested properties, or with no property metadata, uses
      // the capability's own label.
      boolean hasMultipleNestedProperties =
         RuleSetUtil.hasMultipleNestedProperties(capabilityMetadata);
      String capabilityTitle;
      if (!hasMultipleNestedProperties &&
         capabilityMetadata.propertyMetadata != null && capabilityMetadata.propertyMetadata.length != 0) {
         // Single property and no nested capabilities. Use its metadata.
         PropertyMetadata propertyMetadata = capabilityMetadata.propertyMetadata[0];
         capabilityTitle = FormatterUtil.getPropertyMetadataLabel(propertyMetadata);
      } else {
         capabilityTitle = FormatterUtil.getCapabilityLabel(capabilityMetadata);
      }

      List<String> formattedPropertyValues = new ArrayList<>();
      List<PropertyData> formattedNestedProperties = new ArrayList<>();

      // Every constraint and each of its property instances is visited; properties with a null
      // value add nothing.
      for (ConstraintInstance constraintInstance : capabilityInstance.constraint) {
         for (PropertyInstance propertyInstance : constraintInstance.propertyInstance) {

            if (propertyInstance.value != null) {
               PropertyMetadata propertyMetadata =
                  MetadataUtil.getPropertyMetadata(capabilityMetadata.propertyMetadata, propertyInstance.id);
               // One property without metadata drops the whole capability, including values
               // already formatted for earlier properties.
               if (propertyMetadata == null) {
                  formatResult.hasMissingMetadata = true;
                  return null;
               }
               List<String> formattedValues = getPropertyValue(propertyInstance, propertyMetadata);

               // Nested capabilities get one child row per property; otherwise all values from
               // every constraint are merged into one row. For example, two constraints each
               // holding one value give a single row with two values.
               if (hasMultipleNestedProperties) {
                  formattedNestedProperties.add(PropertyData.newInstance(
                     FormatterUtil.getPropertyMetadataLabel(propertyMetadata),
                     formattedValues));
               } else {
                  formattedPropertyValues.addAll(formattedValues);
               }
            }
         }
      }

      // The nested form returns a parent row titled with the capability label whose children are
      // the property rows.
      if (hasMultipleNestedProperties) {
         return PropertyData.newInstanceWithNestedProperties(
            capabilityTitle,
            formattedNestedProperties);
      }

      return PropertyData.newInstance(capabilityTitle, formattedPropertyValues);
   }

   /**
    * Returns the display strings for one property value: two for a range, one per member for a
    * set, one for a plain value.
    */
   private List<String> getPropertyValue(PropertyInstance propertyInstance, PropertyMetadata propertyMetadata) {
      List<String> result = new ArrayList<>();
      // Display the generic types first and then check for the specific type, because the specific
      // type might be generic
      if (RuleSetUtil.hasGenericValue(propertyInstance, propertyMetadata)) {
         // The generic type name chooses between the range and set layouts.
         String genericTypeName = RuleSetUtil.getGenericTypeName(propertyMetadata);
         // A range yields two strings, the min label and the max label, each wrapping its bound
         // formatted with the property's type and allowed values.
         if (BuiltinGenericTypesEnum.VMW_RANGE.toString().equals(genericTypeName)) {
            DiscreteSet allowedValues = MetadataUtil.tryGetAllowedValueAsSet(propertyMetadata);
            Range range = (Range) propertyInstance.value;
            String formattedMinValue =
               FormatterUtil.getPropertyValue(range.min, propertyMetadata.type, allowedValues, false);
            String formattedMaxValue =
               FormatterUtil.getPropertyValue(range.max, propertyMetadata.type, allowedValues, false);
            result.add(PbmUtil.getLocalizedString(
               "profile.content.range.minLabel",
               formattedMinValue));
            result.add(PbmUtil.getLocalizedString(
               "profile.content.range.maxLabel",
               formattedMaxValue));
         } else if (BuiltinGenericTypesEnum.VMW_SET.toString().equals(genericTypeName)) {
            // A set is returned as one formatted string per member, using the allowed values for
            // display.
            DiscreteSet set = (DiscreteSet) propertyInstance.value;
            DiscreteSet allowedValues = MetadataUtil.tryGetAllowedValueAsSet(propertyMetadata);
            return FormatterUtil.getDiscreteSetValues(set, allowedValues, propertyMetadata.type, false);
         }
         // A generic type that is neither range nor set leaves the list empty, so the property
         // adds no values to its row.
         return result;
      }

      // A non-generic value is formatted as one string using its type and any allowed values.
      TypeInfo typeInfo = propertyMetadata.type;
      DiscreteSet allowedValues = MetadataUtil.tryGetAllowedValueAsSet(propertyMetadata);
      result.add(FormatterUtil.getPropertyValue(
         propertyInstance.value,
         typeInfo,
         allowedValues,
         false));
      return result;
   }

   /**
    * Builds the row for a tag capability from every DiscreteSet value in its constraints, with or
    * without metadata.
    */
   private PropertyData getTagCapabilityContent(
         CapabilityInstance capabilityInstance,
         CapabilityMetadata capabilityMetadata) {
      // Each matching property overwrites the name, so the row is titled by the label of the last
      // matching property.
      String capabilityName = StringUtils.EMPTY;
      List<String> tagValues = new ArrayList<>();
      for (ConstraintInstance constraintInstance : capabilityInstance.constraint) {
         // Null constraints, null property arrays and null properties are tolerated here; only
         // DiscreteSet values are used.
         if (constraintInstance != null && constraintInstance.propertyInstance != null) {
            for (PropertyInstance propertyInstance : constraintInstance.propertyInstance) {
               if (propertyInstance != null && propertyInstance.value != null
                     && propertyInstance.value instanceof DiscreteSet) {

                  PropertyMetadata propertyMetadata = null;
                  // Without capability metadata, null property metadata is passed to the label and
                  // value helpers.
                  if (capabilityMetadata != null) {
                     propertyMetadata = MetadataUtil.getPropertyMetadata(
                        capabilityMetadata.propertyMetadata, propertyInstance.id);
                  }

                  capabilityName = FormatterUtil.getTagCapabilityLabel(
                     propertyMetadata,
                     propertyInstance);

                  List<String> formattedTagValues =
                     FormatterUtil.getTagValues(propertyInstance, propertyMetadata);
                  tagValues.addAll(formattedTagValues);
               }
            }
         }
      }
      // No collected tag values means no row; tag capabilities do not set the missing-metadata
      // flag.
      if (capabilityName != null && !tagValues.isEmpty()) {
         return PropertyData.newInstance(capabilityName, tagValues);
      }
      return null;
   }

   /**
    * Builds the first section: one untitled, non-collapsible category with the name and
    * description rows.
    */
   private SectionData createGeneralSection(String profileName, String profileDescription) {
      return SectionData.newInstance(
         PbmUtil.getLocalizedString(
            "profile.content.general"),
         new CategoryData[] {
            CategoryData.newInstance(
               null,
               false,
               new PropertyData[] {
                  PropertyData.newInstance(
                     PbmUtil.getLocalizedString(
                        "profile.content.general.name"), new String[] {profileName}),
                  PropertyData.newInstance(
                     PbmUtil.getLocalizedString(
                        "profile.content.general.description"), new String[] {profileDescription})})});
   }

   /**
    * Mutable flag object passed down the helper calls for one section; the shown code only sets it
    * to true or keeps it through an OR, so a failure cannot be undone later.
    */
   private static class FormatResult {
      boolean hasMissingMetadata;
   }

   /**
    * Represents a list of capabilities that belong to the same line of service
    */
   private static class CapabilityGroup {
      /**
       * The line of service string this group was created for, also used as its key in the
       * grouping map.
       */
      String lineOfService;
      /**
       * Capabilities in the order they were added while grouping.
       */
      List<CapabilityInstance> capabilityInstances;

      void addCapabilityInstance(CapabilityInstance capabilityInstance) {
         this.capabilityInstances.add(capabilityInstance);
      }

      /**
       * Scans in group order and returns the first vendor namespace found, or null.
       */
      String getCapabilitiesVendorNamespace() {
         for (CapabilityInstance capabilityInstance : capabilityInstances) {
            if (MetadataUtil.isVendorNamespace(capabilityInstance.id.namespace)) {
               return capabilityInstance.id.namespace;
            }
         }
         return null;
      }

      /**
       * True only for a group holding exactly one capability that is a data service reference; a
       * reference grouped with any other capability is formatted as an ordinary group.
       */
      boolean isDataServiceReference() {
         return capabilityInstances.size() == 1 &&
            MetadataUtil.isDataServiceReferenceCapability(capabilityInstances.get(0));
      }

      CapabilityGroup(String lineOfService) {
         this.lineOfService = lineOfService;
         this.capabilityInstances = new ArrayList<>();
      }
   }

   /**
    * Chooses the category header for an ordinary group.
    */
   private String getCustomHeader(
         CapabilityGroup capabilityGroup,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         boolean isConsumptionDomain) {

      if (isConsumptionDomain) {
         String localizedNamespaceTitle = MetadataUtil.getLocalizedNamespaceTitle(
            namespaceMetadata.get("com.vmware.storage.consumptiondomain"));
         // An empty namespace title falls back to the generic consumption domain rules title.
         if (StringUtils.isEmpty(localizedNamespaceTitle)) {
            localizedNamespaceTitle = PbmUtil.getLocalizedString("profile.content.consumptionDomainRules.title");
         }

         return localizedNamespaceTitle;
      } else {
         String localizedLineOfService =
            FormatterUtil.getLocalizedLineOfService(capabilityGroup.lineOfService);

         // Persistence groups are titled with the localized line of service alone; other lines of
         // service use the category header pattern with the custom label.
         return LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString().equals(capabilityGroup.lineOfService) ?
            localizedLineOfService : PbmUtil.getLocalizedString(
            "profile.content.category.header",
            localizedLineOfService,
            PbmUtil.getLocalizedString("profile.content.category.customLabel"));
      }
   }
}
