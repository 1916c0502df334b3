package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.GenericTypeInfo;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.types.BuiltinGenericTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;

import java.util.List;
import java.util.Map;

/**
 * This class contains static helper methods to work with the SubProfile class.
 */
public class RuleSetUtil {

   /**
    * Extracts the subprofiles (rulesets) from a CapabilityBasedProfile.
    */
   public static SubProfile[] getSubProfiles(Profile profile) {
      // Non-capability-based profiles and other constraint types have no rule sets. This returns
      // null, not an empty array.
      if (profile == null || !(profile instanceof CapabilityBasedProfile)) {
         return null;
      }
      CapabilityBasedProfile cbp = (CapabilityBasedProfile) profile;
      if (cbp.constraints == null ||
            !(cbp.constraints instanceof SubProfileCapabilityConstraints)) {
         return null;
      }

      // The array itself may still be null.
      return ((SubProfileCapabilityConstraints)cbp.constraints).subProfiles;
   }

   /**
    * If the CapabilityBasedProfile contains a rule set, returns it, otherwise
    * returns null.
    */
   public static SubProfile getFirstSubProfile(Profile profile) {
      SubProfile[] subProfiles = getSubProfiles(profile);
      // A null or empty array yields null.
      if (subProfiles != null && subProfiles.length > 0) {
         return subProfiles[0];
      } else {
         return null;
      }
   }

   /**
    * Finds and returns a vendorNamespace of a subprofile. null if not found.
    */
   public static String getSubProfileVendorNamespace(SubProfile subProfile) {
      if (subProfile == null || subProfile.capability == null)  {
         return null;
      }

      // The first capability in a vendor namespace wins. Every entry must have a non-null id.
      for (CapabilityInstance capability : subProfile.capability) {
         if (MetadataUtil.isVendorNamespace(capability.id.namespace)) {
            return capability.id.namespace;
         }
      }

      return null;
   }

   /**
    * Creates a subprofile(ruleset) with supplied title and capabilities.
    */
   public static SubProfile createSubProfile(
         String title, List<CapabilityInstance> capabilities) {
      SubProfile subProfile = new SubProfile();
      subProfile.name = title;
      // The list is copied into a new array, so later changes to the list do not affect the
      // subprofile. capabilities must not be null.
      subProfile.capability =
            capabilities.toArray(new CapabilityInstance[capabilities.size()]);
      return subProfile;
   }

   /**
    * If the given subprofile has a vendor persistence namespace, returns it. If
    * it doesn't, returns null.
    */
   public static NamespaceCapabilityMetadata getSubProfilePersistenceNamespace(
         SubProfile subProfile, Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      if (subProfile == null || subProfile.capability == null) {
         return null;
      }

      // Returns the first vendor namespace that the map reports as a persistence namespace. Vendor
      // namespaces absent from the map are looked up as null.
      for (CapabilityInstance capability : subProfile.capability) {
         if (MetadataUtil.isVendorNamespace(capability.id.namespace)) {
            NamespaceCapabilityMetadata capabilityNamespace =
                  namespaceMetadata.get(capability.id.namespace);
            if (MetadataUtil.isPersistenceNamespace(capabilityNamespace)) {
               return capabilityNamespace;
            }
         }
      }

      return null;
   }

   /**
    * Creates the proper subprofile title according to 1) its index in its
    * parent profile and 2) its namespace.
    */
   public static String getRuleSetTitle(int ruleSetIndex, String namespaceTitle) {
      // The index is passed through as text, so numbering follows whatever base the caller uses.
      String ruleSetTitle = PbmUtil.getLocalizedString(
            "profile.content.ruleSet.titleFormat",
            "" + ruleSetIndex);
      // With a namespace, the numbered title becomes an argument of the namespace format.
      if (namespaceTitle != null) {
         ruleSetTitle =
               PbmUtil.getLocalizedString(
                     "profile.content.ruleSet.titleFormatWithNamespace",
                     ruleSetTitle,
                     namespaceTitle);
      }

      return ruleSetTitle;
   }

   /**
    * Returns true if this capability metadata contains multiple nested
    * properties. Should return true if any of the following is true: - There is
    * more than 1 property in the PropertyMetadata list - The property has
    * multiple constraints
    */
   public static boolean hasMultipleNestedProperties(
         CapabilityMetadata capabilityMetadata) {
      if (capabilityMetadata == null) {
         return false;
      }

      // A single property is not nested unless multiple constraints are allowed. Null or empty
      // metadata is also not nested.
      if (capabilityMetadata.propertyMetadata != null
            && capabilityMetadata.propertyMetadata.length > 1) {
         return true;
      }

      // A null flag counts as false.
      if (Boolean.TRUE.equals(capabilityMetadata.allowMultipleConstraints)) {
         return true;
      }

      return false;
   }

   /**
    * Returns the requirementsTypeHint or genericTypeName of the given
    * PropertyMetadata. If the PropertyMetadata is not a generic one, returns
    * null.
    */
   public static String getGenericTypeName(PropertyMetadata propertyMetadata) {
      if (propertyMetadata == null) {
         return null;
      }

      // A hint takes precedence over type. A hint other than range or set returns null even when
      // type is generic.
      if (propertyMetadata.requirementsTypeHint != null) {
         String hint = propertyMetadata.requirementsTypeHint;
         if (BuiltinGenericTypesEnum.VMW_RANGE.toString().equals(hint)
               || BuiltinGenericTypesEnum.VMW_SET.toString().equals(hint)) {
            return hint;
         }
      } else if (propertyMetadata.type != null
            && propertyMetadata.type instanceof GenericTypeInfo) {
         GenericTypeInfo genericTypeInfo = (GenericTypeInfo) propertyMetadata.type;
         return genericTypeInfo.genericTypeName;
      }

      return null;
   }

   /**
    * Returns true if this generic type instance represents given generic type.
    */
   public static boolean hasGenericValue(PropertyInstance propertyInstance,
         PropertyMetadata propertyMetadata) {
      String genericTypeName = RuleSetUtil.getGenericTypeName(propertyMetadata);
      if (BuiltinGenericTypesEnum.VMW_RANGE.toString().equals(genericTypeName)) {
         // Only here is propertyInstance read. For non-generic metadata it may be null and false
         // is returned.
         return propertyInstance.value instanceof Range;
      }
      if (BuiltinGenericTypesEnum.VMW_SET.toString().equals(genericTypeName)) {
         return propertyInstance.value instanceof DiscreteSet;
      }

      return false;
   }
}
