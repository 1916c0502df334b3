/*
 * Builds category nodes for the profile tree. It reads each profile's category from its
 * ProfileMetadata and makes a category wrapper labelled through the shared
 * CategoryMetadataAdapter. It then hands the node's children to a component grouper built on the
 * same adapter, so components nest under categories.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for creating category nodes in the profile tree and
 * group the given profiles into the appropriate component node in this category
 */
public class CategoryGrouper extends ProfileGrouper {

   public CategoryGrouper(CategoryMetadataAdapter metaAdapter) {
      _metaAdapter = metaAdapter;
   }

   @Override
   String getGrouperKey(ProfileWrapper wrapper) {
      // A null wrapper, or one whose meta is not ProfileMetadata, has no category key and gets
      // null.
      if (wrapper == null || !(wrapper.meta instanceof ProfileMetadata)) {
         return null;
      }

      ProfileMetadata meta = (ProfileMetadata) wrapper.meta;
      return meta.profileCategory;
   }

   @Override
   Pair<String, ProfileWrapper> createGrouper(ProfileWrapper wrapper) {
      String key = getGrouperKey(wrapper);

      // A null or empty category yields no grouping node, while a category the adapter does not
      // know still gets a node, with an empty-string label and summary.
      if (StringUtils.isEmpty(key)) {
         return null;
      }

      String label = _metaAdapter.getCategoryLabel(key);
      String description = _metaAdapter.getCategorySummary(key);

      return new Pair<String, ProfileWrapper>(key,
            ProfileWrapper.createCategoryInstance(key, label, description));
   }

   @Override
   ProfileWrapper groupChildren(ProfileWrapper categoryNode) {
      // Each child of the category node goes through a new component grouper built on the same
      // adapter, and the category node itself is returned.
      ProfileGrouper grouper =
            ProfileGrouper.createComponentGrouper(_metaAdapter);
      ArrayList<ProfileWrapper> children = extractChildren(categoryNode);
      for (ProfileWrapper child : children) {
         child = grouper.group(child);
      }

      return categoryNode;
   }

}
