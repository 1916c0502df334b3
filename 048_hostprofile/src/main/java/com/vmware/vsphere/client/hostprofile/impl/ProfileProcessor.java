/*
 * Converts an ApplyProfile tree into a tree of ProfileWrapper nodes, labelled and typed from the
 * profile and policy metadata passed at construction. It walks each profile's public fields by
 * reflection. process pushes the root onto a ProfilePathStack, and processApplyProfile recurses
 * through nested single profiles, profile arrays, property arrays and policy arrays, pairing every
 * push with a pop. Error instances attach update failures to the profile whose stack path matches
 * and record their keys in foundUpdateFailureKeys. Once traversal ends, the failures never matched
 * become errors on the top profile. setProfilePath gives every node a path segment, and recorded
 * keys persist across calls to process on the same instance.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.MissingTypeData;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * An instance of this class parses the HostApplyProfile and its children
 *
 */
public final class ProfileProcessor {
   private static final Log _logger = LogFactory.getLog(ProfileProcessor.class);

   /**
    * Set only by newErrorInstance. It turns on matching update failures to profiles and adding
    * required-parameter errors to policy nodes.
    */
   private boolean _isErrorInstance = false;
   /**
    * Resolves labels and metadata by key, using the two metadata arrays given to the constructor.
    */
   private MetadataAdapter _adapter;
   /**
    * Source of the update failures; process adds general errors only when this is non-null.
    */
   private ProfileUpdateFailed _updateFailure;
   /**
    * Path segment pushed for the top profile, so every stack path starts from it.
    */
   private static final String ROOT_FIELD_NAME = "config.applyProfile";

   // Contains the keys of UpdateFailure's, which were successfully being found
   // on the subprofile.
   private Set foundUpdateFailureKeys = new HashSet();

   /**
    * True for plain instances; error instances take it from preProcess. When true,
    * convertComplexParams rewrites complex policy parameters in place.
    */
   private boolean _convertComplexToPrimitive = true;

   /**
    * Private, so instances come only from the two factories below.
    */
   private ProfileProcessor(ProfileMetadata[] profileMeta, PolicyMetadata[] policyMeta) {
      _adapter = new MetadataAdapter(profileMeta, policyMeta);
   }

   /**
    * Plain processor: no update failures are collected, and complex parameters are converted to
    * primitive ones.
    */
   public static ProfileProcessor newInstance(ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta) {
      return new ProfileProcessor(profileMeta, policyMeta);
   }

   /*
    * Creates a processor which also collects the given update failures as errors.
    */
   public static ProfileProcessor newErrorInstance(ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta, ProfileUpdateFailed error, boolean preProcess) {
      ProfileProcessor result = new ProfileProcessor(profileMeta, policyMeta);
      result._isErrorInstance = true;
      result._updateFailure = error;
      // With preProcess false, policies keep their complex-typed parameters unchanged.
      result._convertComplexToPrimitive = preProcess;
      return result;
   }

   /*
    * Generate the ProfileWrapper tree based on ApplyProfile model
    */
   public ProfileWrapper process(ApplyProfile ap)  throws Exception {
      // Throwaway holder with an empty label. The real top node is added beneath it by
      // processApplyProfileInternal and returned instead.
      ProfileWrapper root = ProfileWrapper.createProfileInstance(ap, null, "");
      ProfilePathStack stack = ProfilePathStack.getInstance();
      processApplyProfile(stack.pushProfile(ap, ROOT_FIELD_NAME), root, null, null);
      // A non-null ap adds exactly one child to root, the wrapper of ap itself.
      ProfileWrapper profileRoot = root.children.get(0);

      // Must run after the whole traversal, because only then does foundUpdateFailureKeys hold
      // every failure already matched to a subprofile.
      if (_isErrorInstance && _updateFailure != null) {
         addGeneralProfileErrors(profileRoot);
      }
      return profileRoot;
   }

   /*
    * Adds the UpdateFailures, which were not found among the policies of any
    * subprofile, as "General errors" on the given profile.
    */
   private void addGeneralProfileErrors(ProfileWrapper profile) throws Exception {
      // Null failures means nothing to add, and profile.errors is left as it is.
      ProfileUpdateFailed.UpdateFailure[] failures = _updateFailure.getFailure();
      if (failures == null) {
         return;
      }

      List<String> profileErrorMessages = new ArrayList<String>();
      for (ProfileUpdateFailed.UpdateFailure failure : _updateFailure.getFailure()) {
         String key = ProcessUtil.getUpdateFailureKey(failure);
         // Only general errors, which aren't already found among the
         // policies errors should be added.
         if (!foundUpdateFailureKeys.contains(key) && failure.errMsg != null) {
            // Failures with no errMsg are skipped, so they never show up as general errors.
            String errorMessage = HostProfileUtils.getLocalizedMessage(failure.errMsg);
            profileErrorMessages.add(errorMessage);
         }
      }
      if (!profileErrorMessages.isEmpty()) {
         // Replaces errors only when at least one message remains; otherwise the existing value
         // stays.
         profile.errors = profileErrorMessages.toArray(new String[profileErrorMessages.size()]);
      }
   }

   /**
    * This method has been carved out just for stack cleanup logic,
    * so that the pushed profile is popped once its processing returns.
    */
   private ProfileWrapper processApplyProfile(ProfilePathStack stack, ProfileWrapper parentNode,
         String presetLabel, ProfileMetadata presetMeta) throws Exception {

      // Callers push the profile before calling. Popping after the internal call returns leaves
      // the stack at the parent, so the next sibling's path is built from the right prefix.
      ProfileWrapper result = processApplyProfileInternal(stack, parentNode, presetLabel, presetMeta);

      // Remove the last pushed profile
      stack.pop();
      return result;
   }

   // Traverse the applyProfile tree, detecting the ApplyProfile field, array of
   // applyProfiles and array of ApplyProfileProperty. Then create a wrapper
   // around each of the found profiles
   private ProfileWrapper processApplyProfileInternal(ProfilePathStack stack,
         ProfileWrapper parentNode, String presetLabel, ProfileMetadata presetMeta) throws Exception {
      // The profile just pushed. It is null when the field value was null, and then no node is
      // created and callers receive null.
      ApplyProfile profile = stack.peek();
      if (profile == null) {
         return null;
      }
      Class<?> hostApplyProfileClass = profile.getClass();
      // getFields returns public fields only, inherited ones included; the branches below pick
      // fields by their declared type.
      Field[] profileFields = hostApplyProfileClass.getFields();
      String profileLabel;
      ProfileMetadata profileMeta;

      // Get label
      if (presetLabel != null) {
         profileLabel = presetLabel;
         profileMeta = presetMeta;
      } else {
         profileLabel = _adapter.getProfileLabel(KeyUtil.getApplyProfileKey(profile));
         profileMeta = _adapter.getProfileMeta(KeyUtil.getApplyProfileKey(profile));
      }

      ProfileWrapper currentNode = ProfileWrapper.createProfileInstance(profile, profileMeta, profileLabel);
      // Attached before the fields are walked, so nested profiles and policies are added beneath
      // this node.
      parentNode.addChild(currentNode);

      for (Field field : profileFields) {
         // overwrite the profile name if the field contains the name
         overrideProfileName(currentNode, field);

         if (!ProcessUtil.isTraversableField(field)) {
            continue;
         }

         Class<?> fieldType = field.getType();
         Object fieldValue = field.get(profile);
         String fieldName = field.getName();

         // Checked first, so policies are wrapped before the failure matching just below reads
         // currentNode.policies.
         if (Policy[].class.isAssignableFrom(fieldType)) {
            processPolicies(stack, (Policy[])fieldValue, currentNode);
            // Add profile update errors, if any
            if (_isErrorInstance) {
               // Uses the current stack path, so failures are matched against this profile's own
               // path and its freshly added policies.
               addProfileUpdateFailures(stack, currentNode);
            }
         } else if (ApplyProfile.class.isAssignableFrom(fieldType)) {
            ProfileWrapper profileWrapper = processApplyProfile(stack.pushProfile((ApplyProfile)fieldValue, fieldName),
                  currentNode, null, null);
            if (profileWrapper != null) {
               // Records the field name so Unwrapper can place this child back into the same
               // field.
               profileWrapper.arrayFieldName = fieldName;
               // Applied to the label after recursion, so a name taken from a name field can still
               // be adjusted here.
               profileWrapper.label = ProcessUtil.getAdjustedProfileName(field, profileWrapper.label);
               setProfilePath(profileWrapper, fieldName);
            }
         } else if (ApplyProfile[].class.isAssignableFrom(fieldType)) {
            String componentTypeName = PreProcessUtil.getComponentTypeName(field);
            if (fieldValue != null) {
               processApplyProfileArray(stack, (ApplyProfile[])fieldValue, currentNode,
                     fieldName, componentTypeName);
            } else {
               // A null array field still gets an empty folder node, but only when metadata exists
               // for the field's key.
               processEmptyField(field, currentNode, fieldName, componentTypeName);
            }
         } else if (ApplyProfileProperty[].class.isAssignableFrom(fieldType)) {
            processProperty(stack, (ApplyProfileProperty[])fieldValue, currentNode, fieldName);
         }
      }

      // An empty field name makes the path fall back to propertyName, key or profileTypeName.
      // Callers may overwrite it afterwards with a field-based segment.
      setProfilePath(currentNode, "");
      return currentNode;
   }

   private void addProfileUpdateFailures(ProfilePathStack stack, ProfileWrapper profile) {
      if (profile == null) {
         return;
      }
      // Path of the profile currently on top of the stack, matched against each failure by
      // ProcessUtil.
      String profilePath = stack.getPath();
      List<ProfileUpdateFailed.UpdateFailure> failures = ProcessUtil.extractProfileUpdateFailures(
            profilePath,
            _updateFailure, profile.policies);
      profile.addProfileError(failures);
      // Recorded so addGeneralProfileErrors does not list these failures a second time.
      addFoundUpdateFailureKeys(failures);
   }

   // If there is a field that represents the name of the profile, it should be
   // used for determining the name of the profile instead of a preset value.
   private static void overrideProfileName(ProfileWrapper profile, Field f) {
      // Only wrappers of ApplyProfile objects carry a name field worth reading.
      if (profile == null || !(profile.obj instanceof ApplyProfile)) {
         return;
      }

      if (!isNameField(f)) {
         return;
      }

      try {
         // A null name value makes toString throw. The exception is logged and the previous label
         // is kept.
         profile.label = f.get(profile.obj).toString();
      } catch (Exception e) {
         _logger.error("Cannot override the profile label: " + profile.label, e);
      }
   }

   /**
    * Accepts only a public, non-static field of type String whose name equals name, ignoring case,
    * so Name and NAME both qualify.
    */
   private static boolean isNameField(Field f) {
      if (f == null) {
         return false;
      }

      if (!f.getName().equalsIgnoreCase("Name")) {
         return false;
      }

      int modifiers = f.getModifiers();
      if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
         return false;
      }

      if (!String.class.isAssignableFrom(f.getType())) {
         return false;
      }

      return true;
   }

   private void processEmptyField(Field field, ProfileWrapper parentNode,
         String fieldName, String componentTypeName) {
      // The key is derived from the field itself, because there is no element to take it from.
      String key = KeyUtil.getSubprofileFieldKey(field);
      String name = _adapter.getProfileLabel(key);
      ProfileMetadata meta = _adapter.getProfileMeta(key);

      // Without metadata the empty field is left out of the tree entirely.
      if (meta == null) {
         return;
      }

      ProfileWrapper currentNode = ProfileWrapper.createProfileArrayInstance(meta, name,
            fieldName, componentTypeName);

      setProfilePath(currentNode, fieldName);
      parentNode.addChild(currentNode);
   }

   private void processProperty(ProfilePathStack stack, ApplyProfileProperty[] properties,
         ProfileWrapper parentNode, String fieldName) throws Exception {
      if (properties == null) {
         return;
      }
      for (ApplyProfileProperty property : properties) {
         // An array property becomes a folder node, with one child per contained profile.
         if (property.array) {
            String folderKey = KeyUtil.getPropertyKey(property);
            String folderName = _adapter.getProfileLabel(folderKey);
            ProfileMetadata folderMeta = _adapter.getProfileMeta(folderKey);

            String componentTypeName = "";
            if (property.profile != null) {
               // Uses the runtime array's component type, so a subclass array reports the subclass
               // name rather than ApplyProfile.
               componentTypeName = property.profile.getClass().getComponentType().getName();
            } else {
               componentTypeName = ApplyProfile.class.getName(); // Default type
            }
            String componentTypeQaulifier = property.propertyName;

            ProfileWrapper folderNode = ProfileWrapper.createPropertyArrayInstance(property,
                  folderMeta, folderName, folderName, componentTypeName, componentTypeQaulifier);
            folderNode.propertyName = property.propertyName;

            setProfilePath(folderNode, fieldName);

            parentNode.addChild(folderNode);
            if (property.profile != null) { // Array of profiles
               // Sorts property.profile in place, so the caller's array order changes too.
               sortProfiles(property.profile, folderMeta);
               for (ApplyProfile profile : property.profile) {
                  String key = KeyUtil.getProfileTypeKey(profile);
                  String label = _adapter.getProfileLabel(key, false);
                  ProfileMetadata meta = _adapter.getProfileMeta(key);
                  // The type label is used unless ProfileNameUtil finds a name in the profile's
                  // policy options.
                  String name = ProfileNameUtil.tryToGetNameFromPolicyOption(profile, label);
                  ProfileWrapper propertyWrapper = processApplyProfile(
                        stack.pushProperty(profile, fieldName),
                        folderNode, name, meta);
                  // A null field name gives each element a path from its propertyName, key or
                  // profileTypeName. For key k this is ["k"].
                  setProfilePath(propertyWrapper, null);
               }
            }
         } else { // single profile
            // Only profile[0] is wrapped; any further elements of a non-array property are not
            // traversed.
            if (property.profile != null && property.profile.length > 0) { // We assume there can be only one profile
               ProfileWrapper singlePropertyWrapper = processApplyProfile(
                     stack.pushProperty(property.profile[0], fieldName), parentNode, null, null);
               singlePropertyWrapper.propertyName = property.propertyName;
               // Marks the node so Unwrapper rebuilds it as a non-array property holding one
               // profile.
               singlePropertyWrapper.setToSinglePropertyType();
               setProfilePath(singlePropertyWrapper, null);
            }
         }
      }
   }

   private void processApplyProfileArray(ProfilePathStack stack, ApplyProfile[] profiles,
         ProfileWrapper parentNode, String fieldName, String componentTypeName) throws Exception {
      // Null and empty arrays both yield no folder node here; the null case is handled earlier by
      // processEmptyField.
      if (profiles == null || profiles.length == 0) {
         return;
      }

      ApplyProfile profile0 = profiles[0];

      // The folder's label and metadata come from the first element, so every element is treated
      // as belonging to that folder.
      String folderKey = KeyUtil.getApplyProfileArrayElementKey(profile0);
      String folderName = _adapter.getProfileLabel(folderKey);
      ProfileMetadata folderMeta = _adapter.getProfileMeta(folderKey);

      ProfileWrapper folderNode = ProfileWrapper.createProfileArrayInstance(
            folderMeta, folderName, fieldName, componentTypeName);

      setProfilePath(folderNode, fieldName);

      parentNode.addChild(folderNode);

      for (ApplyProfile profile : profiles) {
         String key = KeyUtil.getProfileTypeKey(profile);
         ProfileMetadata meta = _adapter.getProfileMeta(key);
         String label = _adapter.getProfileLabel(key, false);
         String name = ProfileNameUtil.tryToGetNameFromPolicyOption(profile, label);
         ProfileWrapper profileWrapper =
            processApplyProfile(stack.pushArray(profile, fieldName), folderNode, name, meta);
         setProfilePath(profileWrapper, null);
      }
   }

   private static void sortProfiles(ApplyProfile[] profiles, ProfileMetadata folderMeta) {
      ProfileComparator comparator = ProfileComparator.getInstance(folderMeta);
      // No comparator for this metadata means the profiles keep their original order.
      if (comparator == null) {
         return;
      }
      Arrays.sort(profiles, comparator);
   }

   private void processPolicies(ProfilePathStack stack, Policy[] policies, ProfileWrapper parentNode) {
      if (parentNode == null || policies == null) {
         return;
      }

      // missingTypeMeta needs to be collected on the same level
      // as the policies. So we collect all of them and set them on the parent.
      List<MissingTypeData> missingTypeMeta = new ArrayList<MissingTypeData>();
      for (Policy policy : policies) {
         String label = _adapter.getPolicyLabel(policy);
         PolicyMetadata meta = _adapter.getPolicyMeta(policy);

         // Metadata is preprocessed before it is used for both missing-type extraction and the
         // wrapper.
         meta = PreProcessUtil.processPolicyMeta(meta);

         // replace any otherType parameter by primitive type parameter
         convertComplexParams(policy);

         missingTypeMeta.addAll(MissingTypeUtil.extractMissingTypeData(meta, policy));

         ProfileWrapper currentNode = ProfileWrapper.createPolicyInstance(policy, meta, label);
         if (_isErrorInstance) {
            // Error instances also flag required parameters on each policy node.
            currentNode.addRequiredParameterErrors();
         }
         parentNode.addChild(currentNode);
      }
      MissingTypeData[] missingDataArray = new MissingTypeData[missingTypeMeta.size()];
      // Overwrites any earlier missingTypeData on the parent, with one array covering all of its
      // policies.
      parentNode.missingTypeData =  missingTypeMeta.toArray(missingDataArray);
   }

   /*
    * Contains the keys of UpdateFailure's, which were successfully being found
    * on the subprofile.
    */
   private void addFoundUpdateFailureKeys(List<ProfileUpdateFailed.UpdateFailure> failures) {
      for (ProfileUpdateFailed.UpdateFailure failure : failures) {
         // Stored in a set, so a failure matched on several subprofiles is recorded once.
         foundUpdateFailureKeys.add(ProcessUtil.getUpdateFailureKey(failure));
      }
   }

   private void convertComplexParams(Policy policy) {
      // No conversion when preprocessing has been turned off.
      if (!_convertComplexToPrimitive) {
         return;
      }
      // Only the single parameter returned here is converted; a policy without one is left
      // untouched.
      KeyAnyValue complexParam = PreProcessUtil.getComplexTypeParam(policy);
      if (complexParam != null) {
         PreProcessUtil.convertComplexParamToPrimitive(policy, complexParam);
      }
   }

   private static void setProfilePath(ProfileWrapper wrapper, String fieldName) {
      // The HostApplyProfile root keeps whatever path it already has.
      if (wrapper == null || wrapper.obj instanceof HostApplyProfile) {
         return;
      }

      // Precedence is propertyName, then fieldName, then key, then profileTypeName. With
      // propertyName x the path is .x even when a field name is given. With only key k it is
      // ["k"]. If all are empty, the path is left unchanged.
      String propertyName = PreProcessUtil.getStringPropertyValue(wrapper.obj, "propertyName");
      if (!StringUtil.isNullOrEmpty(propertyName)) {
         wrapper.profilePath = "." + propertyName;
         return;
      }

      if (!StringUtil.isNullOrEmpty(fieldName)) {
         wrapper.profilePath = "." + fieldName;
         return;
      }

      String profileKey = PreProcessUtil.getStringPropertyValue(wrapper.obj, "key");
      if (!StringUtil.isNullOrEmpty(profileKey)) {
         wrapper.profilePath = "[\"" + profileKey + "\"]";
         return;
      }

      String profileTypeName = PreProcessUtil.getStringPropertyValue(wrapper.obj, "profileTypeName");
      if (!StringUtil.isNullOrEmpty(profileTypeName)) {
         wrapper.profilePath = "." + profileTypeName;
         return;
      }
   }
}
