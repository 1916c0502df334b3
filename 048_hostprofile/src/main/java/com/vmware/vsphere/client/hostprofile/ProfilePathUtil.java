package com.vmware.vsphere.client.hostprofile;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.impl.ProcessUtil;
import com.vmware.vsphere.client.hostprofile.impl.ProfileProcessor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains static methods help building external/internal
 * profile paths
 */
public class ProfilePathUtil {

   private final static Log _logger = LogFactory
         .getLog(ProfilePathUtil.class);

   /**
    * This delimiter goes before every label, and trimming removes the leading copy.
    */
   static private final String HUMAN_READABLE_PATH_DELIMETER = " > ";

   /**
    * Only one leading occurrence is removed when the paths are stored.
    */
   static private final String INTERNAL_PATH_DELIMETER = ".";

   /**
    * Converts an existing profile to profile wrapper
    */
   public static ProfileWrapper buildProfileWrapper(ManagedObjectReference profileRef,
         ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta,
         ProfileComponentMetadata[] componentMeta) throws Exception {
      HostProfile profile = ManagedObjectUtil.getManagedObject(profileRef);
      return buildProfileWrapper(profile, profileMeta,
            policyMeta, categoryMeta, componentMeta);
   }

   /**
    * Converts an existing profile to profile wrapper
    */
   public static ProfileWrapper buildProfileWrapper(HostProfile profile,
         ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta,
         ProfileComponentMetadata[] componentMeta) throws Exception {
      // Get the profile's impl
      HostProfile.ConfigInfo config = (HostProfile.ConfigInfo) profile.getConfig();
      // The cast assumes the config is a HostProfile.ConfigInfo, and any other type throws
      // ClassCastException.
      HostApplyProfile hostConfigSpec = config.applyProfile;

      return buildProfileWrapper(hostConfigSpec, profileMeta,
            policyMeta, categoryMeta, componentMeta);
   }

   /**
    * Converts existing HostApplyProfile to profile wrapper
    */
   public static ProfileWrapper buildProfileWrapper(HostApplyProfile hostApplyProfile,
         ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta,
         ProfileCategoryMetadata[] categoryMeta,
         ProfileComponentMetadata[] componentMeta) throws Exception {
      // get profile hierarchy
      ProfileProcessor processor = ProfileProcessor.newInstance(
            profileMeta, policyMeta);
      // The tree must exist before categories and components can be placed into it, hence this
      // order.
      ProfileWrapper profileWrapper = processor.process(hostApplyProfile);

      // place categories and components in the profile
      profileWrapper = ProcessUtil.addCategoriesAndComponents(
            profileWrapper, categoryMeta, componentMeta);

      return profileWrapper;
   }

   /**
    * Extracts full profile paths (both internal and human-readable) for the given
    * profile model.
    *
    * @param root [Input] The root node of the profile tree model.
    * @param paramPath [Output] The result as a map where the key is the internal path
    *   and the value is human-readable path. Both of the paths are trimmed, meaning that
    *   there will be no leading delimeters (e.g. dots or greater sign).
    */
   public static void extractProfileParamsPaths(ProfileWrapper root,
         Map<String, String> paramPath) {
      // Null arguments are a no-op, and the map is left untouched.
      if (root == null || paramPath == null) {
         // Nothing to do.
         return;
      }

      // Invoke the recursive call.
      extractDeferredParamsPathsRecursively(root, paramPath, "", "");
   }

   private static void extractDeferredParamsPathsRecursively(ProfileWrapper profileModelNode,
         Map<String, String> paramPath,
         String currentInternalPath, String currentHumanReadablePath) {
      assert (profileModelNode != null);
      assert (paramPath != null);

      // Categories and components add their label to the human-readable path but add nothing to
      // the internal path.
      if (!ProfileWrapper.isCategory(profileModelNode) &&
             !ProfileWrapper.isComponent(profileModelNode)) {
         // Profile categories and components don't contribute to the internal path.
         currentInternalPath += profileModelNode.profilePath;
      }

      // Strings are immutable, so the reassignments stay local and each child starts from its
      // parent's paths. For example, root gives "", child "A" gives " > A", and grandchild "B"
      // gives " > A > B", which is stored as "A > B".
      currentHumanReadablePath =
            appendToHumanReadablePath(profileModelNode, currentHumanReadablePath);
      addTrimmedPathsToMap(profileModelNode, paramPath, currentInternalPath,
            currentHumanReadablePath);

      // Check if should continue the recursion.
      if (profileModelNode.children == null) {
         // we have no children, so nothing more to traverse
         return;
      }

      // Since we have children, traverse them as well
      for (ProfileWrapper wrapper : profileModelNode.children) {
         extractDeferredParamsPathsRecursively(wrapper, paramPath,
               currentInternalPath, currentHumanReadablePath);
      }
   }

   /**
    * Appends the node label to the given path.
    */
   private static String appendToHumanReadablePath(
         ProfileWrapper currentNode, String currentPath) {
      assert (currentNode != null);

      // If we are on the top level, no need to add anything on this level.
      if (currentNode.obj instanceof HostApplyProfile) {
         return currentPath;
      }

      // We are not on the top level, so append the delimeter and the next label
      currentPath += HUMAN_READABLE_PATH_DELIMETER + currentNode.label;

      return currentPath;
   }

   /**
    * Adds the two paths to the given map passed as an argument to the method.
    * Only if the current profile model is an apply profile, the
    * paths are added to the map.
    */
   private static void addTrimmedPathsToMap(ProfileWrapper currentNode,
         Map<String, String> paramPath, String currentInternalPath,
         String currentHumanReadablePath) {
      assert (currentNode != null);
      assert (paramPath != null);

      // The root's human-readable path is always empty, so the root itself is never added.
      if (StringUtil.isNullOrEmpty(currentInternalPath) ||
            StringUtil.isNullOrEmpty(currentHumanReadablePath)) {
         // No path.
         return;
      }

      // Nodes that are not an ApplyProfile only contribute path segments to their descendants.
      if (!(currentNode.obj instanceof ApplyProfile)) {
         // This is only for apply profile
         return;
      }

      // Time to trim the path.
      currentInternalPath = trimPathStartDelimeter(
            currentInternalPath, INTERNAL_PATH_DELIMETER);
      currentHumanReadablePath = trimPathStartDelimeter(
            currentHumanReadablePath, HUMAN_READABLE_PATH_DELIMETER);
      _logger.debug(String
            .format("Adding path %s (%s)", currentHumanReadablePath, currentInternalPath));

      // A repeated internal path overwrites the earlier human-readable value.
      paramPath.put(currentInternalPath, currentHumanReadablePath);
   }

   /**
    * Assuming the given {@code path} starts with {@code delimeter}, this routine
    * trims the {@code path} by removing the leading {@code delimeter} and returns
    * a trimmed path. If the {@code path} does not start with {@code delimeter},
    * the routine returns the given {@code path}.
    */
   private static String trimPathStartDelimeter(String path, String delimeter) {
      // This assertion runs only when assertions are enabled, so callers must still pass a
      // non-empty path.
      assert (!StringUtil.isNullOrEmpty(path));
      if (StringUtil.isNullOrEmpty(delimeter)) {
         // we don't have delimeter define, so we can't trim
         return path;
      }

      String result = path;
      if (result.startsWith(delimeter)) {
         // Only one leading delimiter is removed, e.g. " > A > B" becomes "A > B" and ".x.y"
         // becomes "x.y".
         result = result.substring(delimeter.length(), path.length());
      }

      return result;
   }
}
