package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for creating component node in the profile tree. It
 * assumes that the category node is already created and the profile with it
 * children are already grouped under it - see also {@link CategoryGrouper}.
 */
public class ComponentGrouper extends ProfileGrouper {

   public ComponentGrouper(CategoryMetadataAdapter metaAdapter) {
      _metaAdapter = metaAdapter;
   }

   @Override
   String getGrouperKey(ProfileWrapper wrapper) {
      // Null key when the wrapper carries no ProfileMetadata. createGrouper then returns null and
      // no component node is made.
      if (wrapper == null || !(wrapper.meta instanceof ProfileMetadata)) {
         return null;
      }

      ProfileMetadata meta = (ProfileMetadata) wrapper.meta;
      return meta.profileComponent;
   }

   @Override
   Pair<String, ProfileWrapper> createGrouper(ProfileWrapper wrapper) {
      String key = getGrouperKey(wrapper);

      if (StringUtils.isEmpty(key)) {
         return null;
      }

      // Unknown component keys still produce a node, with an empty label and description from the
      // adapter.
      String label = _metaAdapter.getComponentLabel(key);
      String description = _metaAdapter.getComponentSummary(key);

      return new Pair<String, ProfileWrapper>(key,
            ProfileWrapper.createComponentInstance(key, label, description));
   }

   @Override
   ProfileWrapper groupChildren(ProfileWrapper componentNode) {
      // Components are the lowest grouping level, so their children are left as they are.
      return componentNode;
   }

}
