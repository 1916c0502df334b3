package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for managing profile paths.
 */
public class ProfilePathUtil {

   private static final Log _logger = LogFactory.getLog(ProfilePathUtil.class);
   private static final String HUMAN_READABLE_PATH_DELIMETER = " > ";
   private static final String INTERNAL_PATH_DELIMETER = ".";

   /**
    * Retrieve a HostProfile by its managed reference and build a profile path
    * root node for this HostProfile.
    *
    * @param profileRef
    *           the managed object reference of the input HostProfile.
    * @param profileMeta
    *           the array of Profile metadata objects.
    * @param policyMeta
    *           the array of Policy metadata objects.
    * @param categoryMeta
    *           the array of ProfileCategory metadata objects.
    * @param componentMeta
    *           the array of ProfileComponent metadata objects.
    * @return the root ProfilePath for the input HostProfile.
    * @throws Exception
    */
   public static ProfileWrapper buildProfileWrapper(ManagedObjectReference profileRef,
         ProfileMetadata[] profileMeta, PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta, ProfileComponentMetadata[] componentMeta)
         throws Exception {
      // The cast throws ClassCastException if the reference resolves to anything other than a
      // HostProfile.
      HostProfile profile =
            (HostProfile) ManagedObjectUtil.getManagedObject(profileRef);
      return buildProfileWrapper(profile, profileMeta, policyMeta, categoryMeta,
            componentMeta);
   }

   /**
    * Build a profile paths tree for the input HostProfile.
    *
    * @param profile
    *           the input HostProfile.
    * @param profileMeta
    *           the array of Profile metadata objects.
    * @param policyMeta
    *           the array of Policy metadata objects.
    * @param categoryMeta
    *           the array of ProfileCategory metadata objects.
    * @param componentMeta
    *           the array of ProfileComponent metadata objects.
    * @return the root ProfilePath for the input HostProfile.
    * @throws Exception
    */
   public static ProfileWrapper buildProfileWrapper(HostProfile profile,
         ProfileMetadata[] profileMeta, PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta, ProfileComponentMetadata[] componentMeta)
         throws Exception {
      // The cast fails if the config is not a HostProfile.ConfigInfo.
      HostProfile.ConfigInfo configInfo =
            (HostProfile.ConfigInfo) profile.getConfig();
      HostApplyProfile hostApplyProfile = configInfo.applyProfile;
      return buildProfileWrapper(hostApplyProfile, profileMeta, policyMeta, categoryMeta,
            componentMeta);
   }

   /**
    * Build a profile paths tree starting from the input HostAppyProfile.
    *
    * @param profile
    *           the input HostApplyProfile.
    * @param profileMeta
    *           the array of Profile metadata objects.
    * @param policyMeta
    *           the array of Policy metadata objects.
    * @param categoryMeta
    *           the array of ProfileCategory metadata objects.
    * @param componentMeta
    *           the array of ProfileComponent metadata objects.
    * @return the root ProfilePath for the input HostApplyProfile.
    * @throws Exception
    */
   public static ProfileWrapper buildProfileWrapper(HostApplyProfile profile,
         ProfileMetadata[] profileMeta, PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta, ProfileComponentMetadata[] componentMeta)
         throws Exception {
      ProfileProcessor processor =
            ProfileProcessor.newInstance(profileMeta, policyMeta);
      ProfileWrapper profileWrapper = processor.process(profile);
      // The wrapper returned by addCategoriesAndComponents replaces the one from the processor.
      profileWrapper = ProcessUtil.addCategoriesAndComponents(profileWrapper,
            categoryMeta, componentMeta);
      return profileWrapper;
   }

   /**
    * Extract profile paths requiring user input from the profile path tree
    * starting from the input rootProfile. Put the paths in the paramPath map.
    *
    * @param rootProfile the root of the profile paths tree.
    * @param paramPath the map where to set the profile paths requiring user input.
    */
   public static void extractProfileParamsPaths(ProfileWrapper rootProfile, Map<String, String> paramPath) {
      // A null root or map adds nothing and raises no error.
      if(rootProfile != null && paramPath != null) {
         extractDeferredParamsPathsRecursively(rootProfile, paramPath, "", "");
      }
   }

   /**
    * Extract profile paths requiring user input from the tree with the input
    * root profileWrapper.
    *
    * @param wrapper the root of the profile paths tree.
    * @param map the map where to set the profile paths requiring user input.
    * @param internalPath the current internal path of the parent node.
    * @param humanReadablePath the current human-readable path of the parent node.
    */
   private static void extractDeferredParamsPathsRecursively(ProfileWrapper wrapper,
         Map<String, String> map, String internalPath, String humanReadablePath){
      assert(wrapper != null);
      assert(map != null);

      // Category and component nodes add nothing to the internal path. Their labels still appear
      // in the human-readable path.
      if(!ProfileWrapper.isCategory(wrapper) && !ProfileWrapper.isComponent(wrapper)){
         // Segments are concatenated without a delimiter. Only a leading '.' on the final string
         // is removed, just before it is stored.
         internalPath += wrapper.profilePath;
      }
      humanReadablePath = appendToHumanReadablePath(wrapper, humanReadablePath);

      // Inner nodes are recorded as well as leaves. map.put overwrites, so a later node with the
      // same internal path replaces an earlier one.
      addTrimmedPathsToMap(wrapper, map, internalPath, humanReadablePath);

      if(wrapper.children == null){
         return;
      }

      // Children receive the parent's paths. Strings are immutable, so siblings never see each
      // other's segments.
      for (ProfileWrapper profileWrapper : wrapper.children) {
         extractDeferredParamsPathsRecursively(profileWrapper, map,
               internalPath, humanReadablePath);
      }
   }

   private static String appendToHumanReadablePath(ProfileWrapper wrapper, String path) {
      assert(wrapper != null);
      // The HostApplyProfile root adds no label. Every other node appends " > label", e.g. " >
      // Networking > vSwitch".
      if (wrapper.obj instanceof HostApplyProfile) {
         return path;
      }

      path += (HUMAN_READABLE_PATH_DELIMETER + wrapper.label);

      return path;
   }

   private static void addTrimmedPathsToMap(ProfileWrapper wrapper, Map<String, String> map,
         String internalPath, String humanReadablePath) {
      assert(wrapper != null);
      assert(map != null);
      // Nodes with an empty path, such as the root, are not recorded, but their children are still
      // visited.
      if(StringUtils.isEmpty(internalPath) || StringUtils.isEmpty(humanReadablePath)){
         return;
      }

      // Only nodes wrapping an ApplyProfile are recorded. Other nodes still pass their paths on to
      // their children.
      if(!(wrapper.obj instanceof ApplyProfile)){
         return;
      }

      // Removes one leading delimiter, e.g. " > Networking > vSwitch" becomes "Networking >
      // vSwitch".
      internalPath = trimPathStartDelimeter(internalPath, INTERNAL_PATH_DELIMETER);
      humanReadablePath = trimPathStartDelimeter(humanReadablePath, HUMAN_READABLE_PATH_DELIMETER);
      _logger.debug(String.format("Adding path %s (%s)", humanReadablePath, internalPath));
      map.put(internalPath, humanReadablePath);
   }

   private static String trimPathStartDelimeter(String path, String delimeter) {
      // Non-empty, because addTrimmedPathsToMap returns early on empty paths.
      assert(StringUtils.isNotEmpty(path));

      if (StringUtils.isEmpty(delimeter)) {
         return path;
      }

      String result = path;
      if (result.startsWith(delimeter)) {
         result = result.substring(delimeter.length(), path.length());
      }

      return result;
   }
}
