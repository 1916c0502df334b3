/*
 * Builds a tree of display nodes over a host profile: each node holds a profile, policy or
 * property object, its metadata, a type tag, label, description and path. Static factories create
 * each kind of node, and addChild files policy nodes under policies and all others under children.
 * Errors attach as plain messages, as update failures routed by policy id to a matching policy
 * node, or as synthetic failures for required parameters a policy leaves unset; hasErrors then
 * searches the subtree. Jackson type info stores each concrete class under _type so the tree,
 * including object-typed fields, can be serialized and read back.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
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
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.impl.LightWeightCopier;
import com.vmware.vsphere.client.hostprofile.impl.MetadataAdapter;

import java.util.ArrayList;
import java.util.List;

@Dto
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
@data
public class ProfileWrapper extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * Profile tree branch type
    */
   public final static String TYPE_PROFILE = "profile";
   /**
    * The static is* queries compare type against these values ignoring case; property_single is
    * never set by a factory, only later through setToSinglePropertyType.
    */
   public final static String TYPE_PROFILE_ARRAY = "profile_array";
   public final static String TYPE_PROPERTY_SINGLE = "property_single";
   public final static String TYPE_PROPERTY_ARRAY = "property_array";
   public final static String TYPE_POLICY = "policy";
   public final static String TYPE_CATEGORY = "category";
   public final static String TYPE_COMPONENT = "component";

   /**
    * The wrapped profile object, copied on creation.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   @optional
   public Object obj;

   /**
    * Metadata of the wrapped object.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   @optional
   public Object meta;

   /**
    * Leaves obj, meta, label and description null and type empty; the empty lists and arrays still
    * come from the field initializers.
    */
   public ProfileWrapper() {
   }

   /**
    * Must not be null, because every is* query calls equalsIgnoreCase on it.
    */
   public String type = "";

   // Name of profile field inside its parent profile. This is required
   // to identify the data object corresponding to the profile field
   // uniquely. In case of arrays, multiple data objects can
   // be static array data or dynamic array data. So we need to identify
   // it uniquely along with array index position.
   @optional
   public String arrayFieldName;

   public String label;
   public String description;
   /**
    * Starts empty and grows by one copied slot per added message; hasErrors treats any entry as an
    * error.
    */
   public String[] errors = new String[0];
   /**
    * Stays empty except on category and component nodes, whose factories set it.
    */
   public String profilePath = "";

   /**
    * Used for compliance marks
    */
   @optional
   public String remoteTypeName;
   /**
    * This property is used when property customization has been altered and the host profile
    * has to be re-scanned.
    */
   @optional
   public String propertyName;

   /**
    * This is the field name of the parent data object of a property, which has been added to the profile.
    */
   @optional
   public String profileTypeName;

   /**
    * List containing children
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   public List<ProfileWrapper> children = new ArrayList<ProfileWrapper>();

   /**
    * List containing policies
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   public List<ProfileWrapper> policies = new ArrayList<ProfileWrapper>();

   /**
    * Filled by addError(UpdateFailure), which also appends the failure's message to errors when
    * that message is non-null.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   public ProfileUpdateFailure[] updateFailure = new ProfileUpdateFailure[0];

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="_type")
   public MissingTypeData[] missingTypeData = new MissingTypeData[0];

   /**
    * The only way a node gets the single property type, since no factory creates it.
    */
   public void setToSinglePropertyType() {
      this.type = TYPE_PROPERTY_SINGLE;
   }

   /**
    * Null is ignored, so a failure without a localized message adds nothing; with two errors
    * present, a new three-slot array is built and msg lands at index 2.
    */
   private void addError(String msg) {
      if(msg == null) return;

      String[] newErrors = new String[errors.length + 1];
      System.arraycopy(errors, 0, newErrors, 0, errors.length);
      newErrors[errors.length] = msg;
      errors = newErrors;
   }

   /**
    * A null failure changes nothing; otherwise the converted failure is recorded twice over, its
    * message in errors and the object itself in updateFailure.
    */
   private void addError(ProfileUpdateFailed.UpdateFailure failure) {
      ProfileUpdateFailure newFailure = ProfileUpdateFailure.getInstance(failure);
      if (newFailure == null) return;

      addError(newFailure.errorMessage);
      ProfileUpdateFailure[] newFailures = new ProfileUpdateFailure[this.updateFailure.length + 1];
      System.arraycopy(this.updateFailure, 0, newFailures, 0, this.updateFailure.length);
      newFailures[this.updateFailure.length] = newFailure;
      this.updateFailure = newFailures;
   }

   /**
    * Depth first: this node's own errors or update failures, then each policy node, then each
    * child, returning at the first hit, so a node is clean only when its whole subtree is.
    */
   public boolean hasErrors() {
      if((errors != null && errors.length > 0) ||
         (updateFailure != null && updateFailure.length > 0)) {
         return true;
      }

      if(policies != null && !policies.isEmpty()) {
         for(ProfileWrapper policyWrapper : policies) {
            if(policyWrapper.hasErrors()) {
               return true;
            }
         }
      }

      for(ProfileWrapper child : children) {
         if(child.hasErrors()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Throws on a null list. Failures without a message are skipped; each other one goes to the
    * direct policy node whose id matches, and only if none matches is its localized message stored
    * on this node. Child nodes are not searched.
    */
   public void addProfileError(List<ProfileUpdateFailed.UpdateFailure> failures) {
      if(failures.isEmpty()) return;

      for (ProfileUpdateFailed.UpdateFailure failure : failures) {
         if(failure.errMsg == null) {
            continue;
         }
         boolean isPolicyFailure = this.addPolicyUpdateFailure(failure);
         if(!isPolicyFailure) {
            String errorMessage = HostProfileUtils.getLocalizedMessage(failure.getErrMsg());
            this.addError(errorMessage);
         }
      }
   }

   /**
    * Compares the failure's policy id with each policy node's id ignoring case and stops at the
    * first match, so "abc" matches a policy with id "ABC". Expects every policy node to wrap a
    * Policy and the failure to carry a profilePath.
    */
   private boolean addPolicyUpdateFailure(ProfileUpdateFailed.UpdateFailure failure) {
      if (this.policies == null) {
         return false;
      }

      for(ProfileWrapper policyWrapper : this.policies) {
         Policy policy = (Policy) policyWrapper.obj;
         String failurePolicyId = failure.profilePath.policyId;
         if(policy.id != null && policy.id.equalsIgnoreCase(failurePolicyId)) {
            policyWrapper.addError(failure);
            return true;
         }
      }
      return false;
   }

   /**
    * Works only on a policy node with policy metadata. It picks the option metadata matching the
    * policy's selected option, then for each non-optional parameter that the policy lacks or
    * leaves empty, builds an update failure with a localized missing-parameter message and a
    * property path carrying the parameter key and policy id. Nothing is deduplicated, so a second
    * call adds the same errors again.
    */
   public void addRequiredParameterErrors() {
      if (!(this.obj instanceof Policy)
            || !(this.meta instanceof PolicyMetadata)) {
         // This method is applicable only for policies with metadata
         return;
      }

      Policy policy = (Policy)this.obj;
      PolicyMetadata meta = (PolicyMetadata)this.meta;

      PolicyOptionMetadata optionMeta = getMatchingPolicyOptionMeta(policy, meta);

      if (optionMeta == null || optionMeta.parameter == null) {
         // Nothing to do if there are no params in the metadata
         return;
      }

      for (ParameterMetadata parMeta : optionMeta.parameter) {
         // over all parameters defined in the metadata

         if (parMeta.optional) {
            // not interested in optional parameters
            continue;
         }

         KeyAnyValue kav = getMatchingPolicyParam(policy, parMeta);

         if (!HostProfileUtils.hasNonEmptyValue(kav)) {
            // we could not find the matching parameter ;
            // i.e. this is an error
            String fullMsg = HostProfileUtils.getLocalizedString(
                  "profile.requiredNamedParamMissing", parMeta.id.key);

            ProfileUpdateFailed.UpdateFailure
               newFailure = new ProfileUpdateFailed.UpdateFailure();
            LocalizableMessage newMsg = new LocalizableMessageImpl();
            newMsg.setMessage(fullMsg);
            newFailure.setErrMsg(newMsg);
            newFailure.profilePath =
               new ProfilePropertyPath(parMeta.id.key, policy.id, "", "");

            // Added to this policy node directly rather than routed by policy id.
            this.addError(newFailure);
         }
      }
   }

   /**
    * Finds the policy parameter whose key equals the metadata id key ignoring case; returns null
    * for null metadata, a null policy, a policy option without parameters, or no match. Expects
    * policy.policyOption to be non-null when policy is.
    */
   private static KeyAnyValue getMatchingPolicyParam(Policy policy,
         ParameterMetadata parMeta) {
      if (parMeta == null) {
         return null;
      }

      if (policy == null || policy.policyOption.parameter == null) {
         // No parameters for this policy
         return null;
      }

      for (KeyAnyValue kav : policy.policyOption.parameter) {
         if (parMeta.id.key.equalsIgnoreCase(kav.getKey())) {
            return kav;
         }
      }

      // no match; the policy does not set this parameter
      return null;
   }

   /**
    * Returns the first possible option whose id key matches the policy's selected option id
    * ignoring case, or null when the metadata lists no options or none matches.
    */
   private static PolicyOptionMetadata getMatchingPolicyOptionMeta(Policy policy,
         PolicyMetadata meta) {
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

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createProfileInstance(ApplyProfile copyObj,
                                                      ProfileMetadata metaObj, String label) {
      // The description comes from the metadata summary, except for an ApplyProfileElement, whose
      // description stays null.
      ProfileWrapper result = new ProfileWrapper(copyObj, metaObj, TYPE_PROFILE, label);
      if(copyObj instanceof ApplyProfileElement) {
        //we don't want to override description for ApplyProfileElement
      } else {
         result.description = MetadataAdapter.extractProfileSummary(metaObj, label);
      }
      return result;
   }

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createProfileArrayInstance(ProfileMetadata metaObj,
                                                           String label, String arrFieldName, String remoteTypeName) {
      // Array container nodes wrap no object; arrayFieldName and remoteTypeName say which array of
      // the parent they stand for.
      ProfileWrapper result =  new ProfileWrapper(null, metaObj,
                                           TYPE_PROFILE_ARRAY, label);
      result.arrayFieldName = arrFieldName;
      result.remoteTypeName = remoteTypeName;
      return result;
   }

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createPolicyInstance(Policy dpa, PolicyMetadata metaData,
                                                     String label1) {
      // Such nodes are told apart by obj being a Policy, which addChild uses to file them under
      // policies.
      return new ProfileWrapper(dpa, metaData, TYPE_POLICY, label1);

   }

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createPropertyArrayInstance(ApplyProfileProperty arrayProfObj,
         ProfileMetadata arrayProfMeta, String label, String arrayFieldName, String remoteTypeName, String ofProfile) {
      // profileTypeName records the parent data object's field name for the added property.
      ProfileWrapper result = new ProfileWrapper(arrayProfObj, arrayProfMeta,
                                           TYPE_PROPERTY_ARRAY, label);
      result.arrayFieldName = arrayFieldName;
      result.remoteTypeName = remoteTypeName;
      result.profileTypeName = ofProfile;
      return result;
   }

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createCategoryInstance(String path, String label, String description) {
      // Category and component nodes wrap nothing and carry only path, label and description; with
      // a null obj, addChild puts them in children.
      ProfileWrapper result = new ProfileWrapper(null, null, TYPE_CATEGORY, label);
      result.description = description;
      result.profilePath = path;

      return result;
   }

   /**
    * Convenience creator method.
    */
   public static ProfileWrapper createComponentInstance(String path, String label, String description) {
      ProfileWrapper result =  new ProfileWrapper(null, null, TYPE_COMPONENT, label);
      result.description = description;
      result.profilePath = path;

      return result;
   }

   /**
    * Constructor
    */
   private ProfileWrapper(Object obj, Object metaObj, String typeIn, String label) {
      super();

      // Only obj passes through LightWeightCopier; meta is stored as given.
      this.obj = LightWeightCopier.copy(obj);
      this.meta = metaObj;
      this.type = typeIn;
      this.label = label;
   }

   /**
    * Sorts by the wrapped object's class: Policy wrappers go to policies, where
    * addPolicyUpdateFailure searches, and everything else, including nodes with a null obj, goes
    * to children.
    */
   public void addChild(ProfileWrapper child) {
      if(child.obj instanceof Policy) {
         this.policies.add(child);
      } else {
         this.children.add(child);
      }
   }

   /**
    * Query the type of wrapper
    */
   public static boolean isProfileArray(ProfileWrapper wrapper) {
      // Throws for a null wrapper or a null type.
      return wrapper.type.equalsIgnoreCase(ProfileWrapper.TYPE_PROFILE_ARRAY);
   }

   public static boolean isSingleProperty(ProfileWrapper wrapper) {
      return wrapper.type.equalsIgnoreCase(ProfileWrapper.TYPE_PROPERTY_SINGLE);
   }

   public static boolean isArrayProperty(ProfileWrapper wrapper) {
      return wrapper.type.equalsIgnoreCase(ProfileWrapper.TYPE_PROPERTY_ARRAY);
   }

   public static boolean isCategory(ProfileWrapper wrapper) {
      return wrapper.type.equalsIgnoreCase(ProfileWrapper.TYPE_CATEGORY);
   }

   public static boolean isRootNode(ProfileWrapper wrapper) {
       // The root is found by the class of the wrapped object, not by the type tag.
       return wrapper.obj instanceof HostApplyProfile;
   }

   /**
    * Reference component levels.
    */
   public static boolean isComponent(ProfileWrapper wrapper) {
       return wrapper.type.equalsIgnoreCase(ProfileWrapper.TYPE_COMPONENT);
   }

   @Override
   public String toString() {
      // A policy node labelled "Name" prints as "policy : Name".
      return this.type + " : " + this.label;
   }
}
