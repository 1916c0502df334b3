/*
 * Turns an ApplyProfile tree into a ProfileWrapper tree. It walks each profile's public fields by
 * reflection and recurses into subprofiles, subprofile arrays and property arrays, while a
 * ProfilePathStack tracks the current path. Labels and metadata for every node come from a
 * MetadataAdapter built from the metadata given at construction. Each processApplyProfile call
 * pops the stack entry its caller pushed, so pushes and pops stay paired across the recursion. In
 * error mode, update failures are matched to profiles during the walk and their keys remembered;
 * only after the whole walk are the unmatched ones attached to the top profile node.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.client.hostprofile.data.MissingTypeData;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parsing is performed on the complete object, both metadata and profile
 * (config). This creates a wrapper data structure for every node in the
 * original config.
 */
public final class ProfileProcessor {
   private static final Log _logger = LogFactory.getLog(ProfileProcessor.class);
   /**
    * Set only by newErrorInstance; turns on required-parameter errors on policy nodes and the
    * matching of update failures to profiles.
    */
   private boolean _isErrorInstance = false;
   /**
    * Source of every label and metadata lookup, keyed by profile, property or policy keys.
    */
   private MetadataAdapter _adapter;
   /**
    * The failure whose entries are spread over the tree in error mode; when it is null, process()
    * adds no general errors.
    */
   private ProfileUpdateFailed _updateFailure;
   /**
    * Field name pushed with the top profile, since the top profile is not reached through any
    * field.
    */
   private static final String ROOT_FIELD_NAME = "config.applyProfile";

   /**
    * Used to mark which ProfileUpdateFailures have been matched to policies
    * Uses only the key from the failure, if it is not found then the error
    * message is added as a general profile error.
    */
   private Set foundUpdateFailureKeys = new HashSet();

   /**
    * For some reason primitive types are converted to complex, whereas
    * string is not. We need to convert them before processing so we need
    * this flag to ensure we want this conversion.
    */
   private boolean _convertComplexToPrimitive = true;

   /**
    * Creates a processor in plain mode: no failure matching, and complex policy parameters are
    * always converted.
    */
   public static ProfileProcessor newInstance(final ProfileMetadata[] profileMeta,
                                               final PolicyMetadata[] policyMeta) {
      return new ProfileProcessor(profileMeta, policyMeta);
   }

   /**
    * Creates a processor in error mode; preProcess decides whether policy parameters are converted
    * from complex to primitive form.
    */
   public static ProfileProcessor newErrorInstance(final ProfileMetadata[] profileMeta,
                                                   final PolicyMetadata[] policyMeta,
                                                   final ProfileUpdateFailed error,
                                                   final boolean preProcess
   ) {
      ProfileProcessor result = new ProfileProcessor(profileMeta, policyMeta);

      result._isErrorInstance = true;
      result._updateFailure = error;
      result._convertComplexToPrimitive = preProcess;

      return result;
   }

   private ProfileProcessor(final ProfileMetadata[] profileMeta,
                            final PolicyMetadata[] policyMeta
   ) {
      _adapter = new MetadataAdapter(profileMeta, policyMeta);
   }

   public ProfileWrapper process(final ApplyProfile ap) throws Exception {
      // The throwaway root only gives the top profile a parent to attach to; the node built for ap
      // becomes its first child, and that child is what is returned.
      ProfileWrapper root = ProfileWrapper.createProfileInstance(ap, null, "");
      ProfilePathStack stack = ProfilePathStack.getInstance();

      processApplyProfile(stack.pushProfile(ap, ROOT_FIELD_NAME), root, null, null);

      ProfileWrapper profileRoot = root.children.get(0);

      // General errors must come after the full walk, because only then does
      // foundUpdateFailureKeys hold every failure matched to some profile.
      if (_isErrorInstance && _updateFailure != null) {
         addGeneralProfileErrors(profileRoot);
      }

      return profileRoot;
   }

   private void addGeneralProfileErrors(final ProfileWrapper profile) throws Exception {
      ProfileUpdateFailed.UpdateFailure [] failures = _updateFailure.getFailure();
      // A failure with no entries adds nothing.
      if (failures == null) return;

      List<String> profileErrorMessages = new ArrayList<String>();

      for (ProfileUpdateFailed.UpdateFailure failure : _updateFailure.getFailure()) {
         String key = ProcessUtil.getUpdateFailureKey(failure);
         // Failures matched somewhere in the tree, or without a message, are dropped; e.g. with
         // failure A matched and failure B unmatched with a message, only B's localized message
         // lands on the top profile.
         if (!foundUpdateFailureKeys.contains(key) && failure.errMsg != null) {
            String errorMessage = HostProfileUtils.getLocalizedMessage(failure.errMsg);
            profileErrorMessages.add(errorMessage);
         }
      }

      // errors is assigned only when at least one message remains; otherwise the node's errors are
      // left as they were.
      if (!profileErrorMessages.isEmpty()) {
         profile.errors = profileErrorMessages.toArray(new String[profileErrorMessages.size()]);
      }
   }

   private ProfileWrapper processApplyProfile(final ProfilePathStack stack,
                                              final ProfileWrapper parentNode,
                                              final String presetLabel,
                                              final ProfileMetadata presetMeta
   ) throws Exception {
      ProfileWrapper result = processApplyProfileInternal(stack, parentNode, presetLabel, presetMeta);
      // Pops the entry the caller pushed in its argument, also when the top entry was null and no
      // node was made; an exception skips the pop.
      stack.pop();

      return result;
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private ProfileWrapper processApplyProfileInternal(final ProfilePathStack stack,
                                              final ProfileWrapper parentNode,
                                              final String presetLabel,
                                              final ProfileMetadata presetMeta
   ) throws Exception {
      ApplyProfile profile = stack.peek();

      // A null profile yields no node and adds no child to the parent.
      if (profile == null) {
         return null;
      }

      Class<?> hostApplyProfileClass = profile.getClass();
      Field[] profileFields = hostApplyProfileClass.getFields();

      String profileLabel;
      ProfileMetadata profileMeta;
      // Array and property elements arrive with a label already worked out by their caller;
      // presetMeta is then used as is, even if null.
      if (presetLabel != null) {
         profileLabel = presetLabel;
         profileMeta = presetMeta;
      } else {
         profileLabel = _adapter.getProfileLabel(KeyUtil.getApplyProfileKey(profile));
         profileMeta = _adapter.getProfileMeta(KeyUtil.getApplyProfileKey(profile));
      }

      ProfileWrapper currentNode = ProfileWrapper.createProfileInstance(profile, profileMeta, profileLabel);
      // Attached before the fields are walked so that the children built below hang under this
      // node.
      parentNode.addChild(currentNode);

      // For all fields that are profiles or policies
      for (Field field : profileFields) {
         // A public string "name" field overrides the profile label
         overrideProfileName(currentNode, field);

         if (!ProcessUtil.isTraversableField(field)) {
            continue;
         }

         Class<?> fieldType = field.getType();
         Object fieldValue = field.get(profile);

         String fieldName = field.getName();

         if (Policy[].class.isAssignableFrom(fieldType)) {
             processPolicies(stack, (Policy[]) fieldValue, currentNode);

             // Failures are matched only after this profile's policies are wrapped, with the stack
             // still on this profile, so the path used is this profile's.
             if (_isErrorInstance) {
                addProfileUpdateFailures(stack, currentNode);
             }
         } else if (ApplyProfile.class.isAssignableFrom(fieldType)) {
            ProfileWrapper profileWrapper = processApplyProfile(
                  stack.pushProfile((ApplyProfile) fieldValue, fieldName),
                  currentNode, null, null);
            if (profileWrapper != null) {
               // Unwrapper compares arrayFieldName, ignoring case, with the field name to put this
               // subprofile back into the same field.
               profileWrapper.arrayFieldName = fieldName;
               profileWrapper.label = ProcessUtil.getAdjustedProfileName(field, profileWrapper.label);
               // Runs after the child's own path step, so the field name replaces the key-based
               // path unless the child's object has a propertyName.
               setProfilePath(profileWrapper, fieldName);
            }
         } else if (ApplyProfile[].class.isAssignableFrom(fieldType)) {
            String componentTypeName = PreProcessUtil.getComponentTypeName(field);

            // A null array still gets an empty folder node when metadata exists for the field,
            // while a non-null empty array gets no node at all.
            if (fieldValue != null) {
               processApplyProfileArray(stack, (ApplyProfile[]) fieldValue, currentNode, fieldName, componentTypeName);
            } else {
               processEmptyField(field, currentNode, fieldName, componentTypeName);
            }
         } else if (ApplyProfileProperty[].class.isAssignableFrom(fieldType)) {
            processProperty(stack, (ApplyProfileProperty[]) fieldValue, currentNode, fieldName);
         }
      }

      // With an empty field name the path comes from the object's propertyName, key or
      // profileTypeName, in that order; callers may replace it afterwards.
      setProfilePath(currentNode, "");

      return currentNode;
   }

   /**
    * Stores the failures matched to this profile both as node errors and as found keys, which
    * keeps them out of the general errors.
    */
   private void addProfileUpdateFailures(final ProfilePathStack stack, final ProfileWrapper profile) {
      if (profile == null) return;

      String profilePath = stack.getPath();

      List<ProfileUpdateFailed.UpdateFailure> failures =
              ProcessUtil.extractProfileUpdateFailures(profilePath, _updateFailure, profile.policies);

      profile.addProfileError(failures);
      addFoundUpdateFailureKeys(failures);
   }

   /**
    * Because the caller runs this for every field before filtering, a public name field on a
    * profile replaces the metadata label; a null name value throws inside the try, is logged, and
    * leaves the label unchanged.
    */
   private static void overrideProfileName(final ProfileWrapper profile, final Field f) {
      // Not a profile node
      if ((profile == null) ||
          !(profile.obj instanceof ApplyProfile) ) {
         return;
      }

      if (!isNameField(f)) {
         return;
      }

      try {
         profile.label = f.get(profile.obj).toString();
      } catch (Exception e) {
         _logger.error("Cannot override the profile label: " + profile.label, e);
      }
   }

   /**
    * Matches a public, non-static String field named "name" in any letter case, e.g. "Name" or
    * "NAME".
    */
   private static boolean isNameField(Field f) {
      if (f == null)
         return false;

      if (!f.getName().equalsIgnoreCase("Name")) {
         return false;
      }

      int modifiers = f.getModifiers();
      if (Modifier.isStatic(modifiers) || (!Modifier.isPublic(modifiers))) {
         return false;
      }

      // It is public, non-static and is a string
      // Assume it is name field
      if (!String.class.isAssignableFrom(f.getType())) {
         return false;
      }

      return true;
   }
   
   /**
    * Builds the empty folder for a null subprofile array; the key comes from the field because
    * there is no element to read it from, and no node is made when the adapter has no metadata for
    * that key.
    */
   private void processEmptyField(final Field field,
                                  final ProfileWrapper parentNode,
                                  final String fieldName,
                                  final String componentTypeName
   ) {      
      String key = KeyUtil.getSubprofileFieldKey(field);
      String name = _adapter.getProfileLabel(key);
      ProfileMetadata meta = _adapter.getProfileMeta(key);
      
      if (meta == null) return;
            
      ProfileWrapper currentNode = ProfileWrapper.createProfileArrayInstance(
            meta, name, fieldName, componentTypeName);
      setProfilePath(currentNode, fieldName);

      parentNode.addChild(currentNode);
   }

   /**
    * Each property becomes either a folder node holding all its profiles, for array properties, or
    * one node for its first profile; Unwrapper.unwrapPropertyArray tells these two kinds apart to
    * rebuild the properties.
    */
   private void processProperty(final ProfilePathStack stack,
                                final ApplyProfileProperty[] properties,
                                final ProfileWrapper parentNode,
                                final String fieldName
   ) throws Exception {
      if (properties == null) return;

      for (ApplyProfileProperty property : properties) {

         if (property.array) {
            String folderKey = KeyUtil.getPropertyKey(property);
            String folderName = _adapter.getProfileLabel(folderKey);
            ProfileMetadata folderMeta = _adapter.getProfileMeta(folderKey);
            String componentTypeName = "";
            // The component type comes from the runtime array class, so an array created as a
            // subtype array gives that subtype's name rather than ApplyProfile's.
            if (property.profile != null) {
               componentTypeName = property.profile.getClass().getComponentType().getName();
            } else {
               // no profiles in the array, handle it as array property with type apply profile
               componentTypeName = ApplyProfile.class.getName();
            }
            String componentTypeQaulifier = property.propertyName;

            ProfileWrapper folderNode = ProfileWrapper.createPropertyArrayInstance(
                  property, folderMeta, folderName, folderName, 
                  componentTypeName, componentTypeQaulifier);
            folderNode.propertyName = property.propertyName;
            setProfilePath(folderNode, fieldName);
            parentNode.addChild(folderNode);

            if (property.profile != null) {
               // Sorts property.profile in place when the folder metadata yields a comparator, so
               // the order in the input object changes too.
               sortProfiles(property.profile, folderMeta);

               for (ApplyProfile profile : property.profile) {
                  String key = KeyUtil.getProfileTypeKey(profile);
                  String label = _adapter.getProfileLabel(key, false);
                  ProfileMetadata meta = _adapter.getProfileMeta(key);
                  // When name is null, processApplyProfileInternal falls back to its own adapter
                  // lookup by the profile's key.
                  String name = ProfileNameUtil.tryToGetNameFromPolicyOption(profile, label);

                  ProfileWrapper propertyWrapper = processApplyProfile(
                        stack.pushProperty(profile, fieldName),
                        folderNode, name, meta);

                  setProfilePath(propertyWrapper, null);
               }
            }
         } else {
            // Only the first profile of a non-array property is processed; a null or empty list
            // adds no node, so that property is absent after unwrapping.
            if ((property.profile != null) && (property.profile.length > 0)) {
               ProfileWrapper singlePropertyWrapper = processApplyProfile(stack.pushProperty(property.profile[0], fieldName),
                     parentNode, null, null);
               singlePropertyWrapper.propertyName = property.propertyName;
               // Marked so Unwrapper rebuilds it as a non-array property under this propertyName.
               singlePropertyWrapper.setToSinglePropertyType();

               setProfilePath(singlePropertyWrapper, null);
            }
         }
      }
   }

   /**
    * Process subprofile that is an Array
    * A folder node is created for the array and each of its elements is
    * processed as a child of that folder.
    */
   private void processApplyProfileArray(final ProfilePathStack stack,
                                         final ApplyProfile[] profiles,
                                         final ProfileWrapper parentNode,
                                         final String fieldName,
                                         final String componentTypeName
   ) throws Exception {
      // Null or empty arrays produce no folder, unlike the null-field case that processEmptyField
      // handles.
      if ((profiles == null) || (profiles.length == 0)) {
         return;
      }

      ApplyProfile firstProfile = profiles[0];
      // Folder label and metadata come from the first element alone, so all elements share the
      // folder's metadata.
      String folderKey = KeyUtil.getApplyProfileArrayElementKey(firstProfile);
      String folderName = _adapter.getProfileLabel(folderKey);
      ProfileMetadata folderMeta = _adapter.getProfileMeta(folderKey);
            
      ProfileWrapper folderNode = ProfileWrapper.createProfileArrayInstance(
            folderMeta, folderName, fieldName, componentTypeName);
      setProfilePath(folderNode, fieldName);
      parentNode.addChild(folderNode);
            
      // Elements keep their input order here; only property arrays are sorted.
      for (ApplyProfile profile : profiles) {
         String key = KeyUtil.getProfileTypeKey(profile);
         ProfileMetadata meta = _adapter.getProfileMeta(key);
         String label = _adapter.getProfileLabel(key, false);
         String name = ProfileNameUtil.tryToGetNameFromPolicyOption(profile, label);

         ProfileWrapper profileWrapper = processApplyProfile(stack.pushArray(profile, fieldName),
               folderNode, name, meta);

         setProfilePath(profileWrapper, null);
      }
   }

   /**
    * A null comparator leaves the order unchanged; Arrays.sort on objects is stable, so profiles
    * the comparator finds equal keep their relative order.
    */
   private static void sortProfiles(final ApplyProfile[] profiles, 
                                    final ProfileMetadata folderMeta
   ) {
      ProfileComparator comparator = ProfileComparator.getInstance(folderMeta);
      if (comparator == null) {
         return;
      }
      
      Arrays.sort(profiles, comparator);
   }

   /**
    * Wraps each policy as a child of the parent node and stores the collected
    * missing type data on the parent node.
    */
   private void processPolicies(final ProfilePathStack stack, final Policy[] policies, final ProfileWrapper parentNode) {
      // With null input, the parent's missingTypeData is not touched.
      if ((parentNode == null) || (policies == null)) return;
            
      List<MissingTypeData> missingTypeMeta = new ArrayList<MissingTypeData>();
            
      for (Policy policy : policies) {
         String label = _adapter.getPolicyLabel(policy);
         PolicyMetadata meta = _adapter.getPolicyMeta(policy);
         
         // The returned metadata replaces the looked-up one, and the parameters are converted
         // before missing types are extracted and before wrapping, so both see the converted form.
         meta = PreProcessUtil.processPolicyMeta(meta);
         convertComplexParams(policy);
         missingTypeMeta.addAll(MissingTypeUtil.extractMissingTypeData(meta, policy));

         ProfileWrapper currentNode = ProfileWrapper.createPolicyInstance(policy, meta, label);
         
         if (_isErrorInstance) {
            // Only in error mode does each policy node get its required-parameter errors.
            currentNode.addRequiredParameterErrors();
         }
   
         parentNode.addChild(currentNode);
      }

      MissingTypeData[] missingDataArray = new MissingTypeData[missingTypeMeta.size()];
      // Missing type data of all policies is pooled on the parent profile node, replacing any
      // earlier value; Unwrapper later passes it to MissingTypeUtil.restoreMissingTypes for that
      // profile.
      parentNode.missingTypeData = missingTypeMeta.toArray(missingDataArray);
   }

   /**
    * The set is never cleared, so a second process call on the same processor still sees the keys
    * matched in the first.
    */
   private void addFoundUpdateFailureKeys(List<ProfileUpdateFailed.UpdateFailure> failures) {
      for (ProfileUpdateFailed.UpdateFailure failure : failures) {
         foundUpdateFailureKeys.add(ProcessUtil.getUpdateFailureKey(failure));
      }
   }

   private void convertComplexParams(final Policy policy) {
      // For some reason primitive types are converted to complex, whereas
      // string is not. We need to convert them before processing
      if (!_convertComplexToPrimitive) return;

      // At most one complex parameter per policy is picked and converted.
      KeyAnyValue complexParam = PreProcessUtil.getComplexTypeParam(policy);
      if (complexParam != null) {
         PreProcessUtil.convertComplexParamToPrimitive(policy, complexParam);
      }
   }

   /**
    * Sets one node's path step with the priority propertyName, then field name, then key, then
    * profileTypeName; e.g. with no field name, an object with key "eth" and no propertyName gets
    * ["eth"].
    */
   private static void setProfilePath(final ProfileWrapper wrapper, final String fieldName) {
      // Host profile roots and null wrappers get no path step.
      if (wrapper == null || (wrapper.obj instanceof HostApplyProfile)) return;
      
      String propertyName = PreProcessUtil.getStringPropertyValue(wrapper.obj, "propertyName");
      if (StringUtils.isNotEmpty(propertyName)) {
         wrapper.profilePath = "." + propertyName;
         return;
      }
        
      if (StringUtils.isNotEmpty(fieldName)) {
         // handle fields in ApplyProfile
			wrapper.profilePath = "." + fieldName;
			return;
      }
           
      String profileKey = PreProcessUtil.getStringPropertyValue(wrapper.obj, "key");
      if (StringUtils.isNotEmpty(profileKey)) {
			wrapper.profilePath = "[\"" + profileKey + "\"]";
		    return;
		 }
		 
		 // When none of the four values is set, the path stays as it was.
		 String profileTypeName = PreProcessUtil.getStringPropertyValue(wrapper.obj, "profileTypeName");
		 if (StringUtils.isNotEmpty(profileTypeName)) {
			wrapper.profilePath = "." + profileTypeName;
		   return;
		 }
	}
}
