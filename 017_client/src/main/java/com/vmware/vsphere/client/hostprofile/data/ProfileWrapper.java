package com.vmware.vsphere.client.hostprofile.data;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileElement;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.LightWeightCopier;
import com.vmware.vsphere.client.hostprofile.util.MetadataAdapter;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper for {@link ApplyProfile}. <br/>
 * Profiles are represented in the UI using a tree of ProfileWrappers. Each wrapper
 * holds a light-weight copy of a piece of the profile together with its metadata,
 * a type, a label, a description and any errors found for it. Policies are kept
 * separately from the other children of a wrapper.
 */
@Dto
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "_type")
public class ProfileWrapper {
   // ----------------------- Class Variables`
   public static final String TYPE_PROFILE = "profile";
   public static final String TYPE_PROFILE_ARRAY = "profile_array";
   public static final String TYPE_PROPERTY_SINGLE = "property_single";
   public static final String TYPE_PROPERTY_ARRAY = "property_array";
   public static final String TYPE_POLICY = "policy";
   public static final String TYPE_CATEGORY = "category";
   public static final String TYPE_COMPONENT = "component";

   // ----------------------- Instance Variables`
   /**
    * Light-weight copy of the corresponding piece of the host profile.
    */
   @optional
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "_type")
   public Object obj;

   /**
    * Profile metadata for the corresponding portion of the host profile.
    */
   @optional
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
                 include = JsonTypeInfo.As.PROPERTY,
                 property = "_type")
   public Object meta;

   public ProfileWrapper() {
   }

   /**
    * Specifies what kind of data this wrapper represents. Can be one of:
    * ProfileWrapper.TYPE_*
    */
   public String type = "";

   /**
    * Contains the field name of the parent's child array field this object is a part
    * of.<br/>
    * <b>NOTE:</b> this property is set only for items that are part of an array parent.
    */
   @optional
   public String arrayFieldName;

   /**
    * Contains the type of the components of the array this wrapper represents.
    */
   @optional
   public String remoteTypeName;

   @optional
   public String propertyName;

   /**
    * Type name of the profile, set for property array wrappers.
    */
   @optional
   public String profileTypeName;

   /**
    * Originating profile information
    */
   public String label;
   public String description;

   public String[] errors = new String[0];

   /**
    * Profile format specific path - this path follows the default format for profile
    * paths
    */
   public String profilePath = "";

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
         include = JsonTypeInfo.As.PROPERTY,
         property = "_type")
   public List<ProfileWrapper> children = new ArrayList<ProfileWrapper>();

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
         include = JsonTypeInfo.As.PROPERTY,
         property = "_type")
   public List<ProfileWrapper> policies = new ArrayList<ProfileWrapper>();

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
         include = JsonTypeInfo.As.PROPERTY,
         property = "_type")
   public ProfileUpdateFailure[] updateFailure = new ProfileUpdateFailure[0];

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
         include = JsonTypeInfo.As.PROPERTY,
         property = "_type")
   public MissingTypeData[] missingTypeData = new MissingTypeData[0];

   // ----------------------- Profile Mode
   /**
    * Changes the type of this wrapper to single property.
    */
   public void setToSinglePropertyType() {
      this.type = ProfileWrapper.TYPE_PROPERTY_SINGLE;
   }


   private void addError(String error) {
      if (error == null) {
         return;
      }

      String[] newErrors = new String[this.errors.length + 1];
      System.arraycopy(this.errors, 0, newErrors, 0, this.errors.length);
      newErrors[this.errors.length] = error;
      this.errors = newErrors;
   }

   private void addError(ProfileUpdateFailed.UpdateFailure failure) {
      ProfileUpdateFailure newFailure = ProfileUpdateFailure.getInstance(failure);
      if (newFailure == null) {
         return;
      }

      this.addError(newFailure.errorMessage);

      ProfileUpdateFailure[] newFailures =
            new ProfileUpdateFailure[this.updateFailure.length + 1];
      System.arraycopy(this.updateFailure, 0, newFailures, 0, this.updateFailure.length);
      newFailures[this.updateFailure.length] = newFailure;
      this.updateFailure = newFailures;
   }

   /**
    * Recursively checks the whole subtree of profile wrappers for any errors
    *
    * @return If there are any errors detected in the current subtree
    */
   public boolean hasErrors() {
      if ((this.errors != null && this.errors.length > 0) ||
            (this.updateFailure != null && this.updateFailure.length > 0)) {
         return true;
      }
      if ((this.policies != null) && !this.policies.isEmpty()) {
         for (ProfileWrapper policyWrapper : this.policies) {
            if (policyWrapper.hasErrors()) {
               return true;
            }
         }
      }
      for (ProfileWrapper child : this.children) {
         if (child.hasErrors()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds the given errors to the matching policies of the current wrapper, or to
    * the wrapper itself when no policy matches
    *
    * @param failures the failures to add
    */
   public void addProfileError(List<ProfileUpdateFailed.UpdateFailure> failures) {
      if (failures.isEmpty()) {
         return;
      }

      for (ProfileUpdateFailed.UpdateFailure failure : failures) {
         if (failure.errMsg == null) {
            continue;
         }

         boolean isPolicyFailure = addPolicyUpdateFailure(failure);
         if (!isPolicyFailure) {
            String errorMessage =
                  HostProfileUtils.getLocalizedMessage(failure.getErrMsg());
            this.addError(errorMessage);
         }
      }
   }

   private boolean addPolicyUpdateFailure(ProfileUpdateFailed.UpdateFailure failure) {
      if (this.policies == null) {
         return false;
      }

      for (ProfileWrapper policyWrapper : this.policies) {
         Policy policy = (Policy) policyWrapper.obj;
         String failurePolicyId =
               failure.profilePath != null ? failure.profilePath.policyId : null;

         if ((policy.id != null) && policy.id.equalsIgnoreCase(failurePolicyId)) {
            policyWrapper.addError(failure);

            return true;
         }
      }

      return false;
   }

   /**
    * Checks whether this wrapper, if associated with a policy, is correctly formed, by
    * checking if the required parameters from the corresponding PolicyMetadata are
    * present in the Policy itself <br/>
    * If missing required parameters are encountered, error messages are added to the
    * current policy wrapper
    */
   public void addRequiredParameterErrors() {
      // Check only if we are dealing with a Policy object (mandatory check)
      if (this.obj instanceof Policy && this.meta instanceof PolicyMetadata) {
         Policy policy = (Policy) this.obj;
         PolicyMetadata meta = (PolicyMetadata) this.meta;

         PolicyOptionMetadata optionMeta = getMatchingPolicyOptionMeta(policy, meta);
         // Check all required parameters of the PolicyOptionMetadata have been specified
         // in the Policy itself
         if ((optionMeta == null) || (optionMeta.parameter == null)) {
            return;
         }

         for (ParameterMetadata parMeta : optionMeta.parameter) {
            if (parMeta.optional) {
               continue;
            }

            KeyAnyValue kav = getMatchingPolicyParam(policy, parMeta);
            if ((kav == null) || (kav.getValue() == null) ||
                  ((kav.getValue() instanceof String) &&
                  !StringUtils.isNotBlank((String) kav.getValue()))) {
               String fullMsg = ModulesApiUtil.getString(
                     "profile.requiredNamedParamMissing", parMeta.id.key);
               ProfileUpdateFailed.UpdateFailure newFailure =
                     new ProfileUpdateFailed.UpdateFailure();
               LocalizableMessage newMsg = new LocalizableMessageImpl();
               newMsg.setMessage(fullMsg);
               newFailure.setErrMsg(newMsg);
               newFailure.profilePath = new ProfilePropertyPath(parMeta.id.key,
                     policy.id, "", "");
               this.addError(newFailure);
            }
         }
      }
   }

   private static KeyAnyValue getMatchingPolicyParam(Policy policy, ParameterMetadata parMeta) {
      if (parMeta == null) {
         return null;
      }

      // Iterate through all Policy parameters, and compare with the parMeta received
      if ((policy == null) || (policy.policyOption.parameter == null)) {
         return null;
      }

      for (KeyAnyValue kav : policy.policyOption.parameter) {
         if (parMeta.id.key.equalsIgnoreCase(kav.getKey())) {
            return kav;
         }
      }

      return null;
   }

   private static PolicyOptionMetadata getMatchingPolicyOptionMeta(Policy policy, PolicyMetadata meta) {
      if (meta.possibleOption == null) {
         return null;
      }

      for (PolicyOptionMetadata optionMeta : meta.possibleOption) {
         if (isMatchingOptionMeta(policy, optionMeta)) {
            return optionMeta;
         }
      }

      return null;
   }

   private static boolean isMatchingOptionMeta(Policy policy, PolicyOptionMetadata optionMeta) {
      return policy.policyOption.id.equalsIgnoreCase(optionMeta.id.key);
   }

   // ----------------------- Profile and Display Mode Methods`
   public static ProfileWrapper createProfileInstance(ApplyProfile profile, ProfileMetadata meta, String propertyName) {
      ProfileWrapper result =
            new ProfileWrapper(profile, meta, TYPE_PROFILE, propertyName);

      // Profiles that are not ApplyProfileElement instances get the profile summary
      // from the metadata as their description
      if (!(profile instanceof ApplyProfileElement)) {
         result.description = MetadataAdapter.extractProfileSummary(meta, propertyName);
      }

      return result;
   }

   public static ProfileWrapper createProfileArrayInstance(ProfileMetadata meta,
         String propertyName, String arrayFieldName, String componentTypeName) {
      ProfileWrapper result =
            new ProfileWrapper(null, meta, TYPE_PROFILE_ARRAY, propertyName);
      result.arrayFieldName = arrayFieldName;
      result.remoteTypeName = componentTypeName;
      return result;
   }

   /**
    * @param policy
    *           : the Policy received from the VIM API
    * @param meta
    *           : The PolicyMetadata corresponding to the received Policy
    * @param propertyName
    *           : the human readable name of the policy
    * @return a policy wrapper corresponding to the received Policy
    */
   public static ProfileWrapper createPolicyInstance(Policy policy,
         PolicyMetadata meta, String propertyName) {
      return new ProfileWrapper(policy, meta, TYPE_POLICY, propertyName);
   }

   public static ProfileWrapper createPropertyArrayInstance(
         ApplyProfileProperty property, ProfileMetadata meta, String propertyName,
         String arrayFieldName, String componentTypeName, String profileTypeName) {
      ProfileWrapper result = new ProfileWrapper(property, meta, TYPE_PROPERTY_ARRAY,
            propertyName);
      result.arrayFieldName = arrayFieldName;
      result.remoteTypeName = componentTypeName;
      result.profileTypeName = profileTypeName;
      return result;
   }

   public static ProfileWrapper createCategoryInstance(String key, String propertyName,
         String description) {
      ProfileWrapper result = new ProfileWrapper(null, null, TYPE_CATEGORY,
            propertyName);
      result.description = description;
      result.profilePath = key;
      return result;
   }

   public static ProfileWrapper createComponentInstance(String key, String propertyName,
         String description) {
      ProfileWrapper result = new ProfileWrapper(null, null, TYPE_COMPONENT,
            propertyName);
      result.description = description;
      result.profilePath = key;
      return result;
   }

   private ProfileWrapper(Object obj, Object meta, String type, String propertyName) {
      // Instead of simply storing references to the passed-in input data in this class,
      // perform a light-weight copy operation, retaining only a very limited set of
      // properties to be used later
      this.obj = LightWeightCopier.copy(obj);
      this.meta = meta;

      this.type = type;
      this.label = propertyName;
   }

   // ----------------------- Profile Mode Methods`
   /**
    * Adds a child wrapper. Instances of Policy class are added to the policy list,
    * all others to the list of children.
    *
    * @param child the wrapper to add
    */
   public void addChild(ProfileWrapper child) {
      if (child.obj instanceof Policy) {
         // The VIM API differentiates between policies (nameless collections of atomic
         // properties) and regular profile objects (nodes of other types - objects,
         // arrays and potentially leafs)
         this.policies.add(child);
      } else {
         this.children.add(child);
      }
   }

   // ----------------------- Check-Functions`
   public static boolean isProfileArray(ProfileWrapper wrapper) {
      return (wrapper.type.equalsIgnoreCase(TYPE_PROFILE_ARRAY));
   }

   public static boolean isSingleProperty(ProfileWrapper wrapper) {
      return (wrapper.type.equalsIgnoreCase(TYPE_PROPERTY_SINGLE));
   }

   public static boolean isArrayProperty(ProfileWrapper wrapper) {
      return (wrapper.type.equalsIgnoreCase(TYPE_PROPERTY_ARRAY));
   }

   public static boolean isCategory(ProfileWrapper wrapper) {
      return (wrapper.type.equalsIgnoreCase(TYPE_CATEGORY));
   }

   public static boolean isRootNode(ProfileWrapper wrapper) {
      return (wrapper.obj instanceof HostApplyProfile);
   }

   public static boolean isComponent(ProfileWrapper wrapper) {
      return (wrapper.type.equalsIgnoreCase(TYPE_COMPONENT));
   }

   @Override
   public String toString() {
      return (this.type + " : " + this.label);
   }
}
