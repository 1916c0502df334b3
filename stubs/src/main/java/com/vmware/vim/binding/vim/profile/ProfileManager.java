// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

public interface ProfileManager extends ManagedObject {
   ManagedObjectReference[] findAssociatedProfile(ManagedObjectReference entity);
   ManagedObjectReference[] getProfile();
   ProfileMetadata[] queryProfileMetadata(TypeName[] profileName, ManagedObjectReference profile);
   PolicyMetadata[] queryPolicyMetadata(String[] policyName, ManagedObjectReference profile);
   ProfileCategoryMetadata[] queryProfileCategoryMetadata(TypeName[] categoryName, ManagedObjectReference profile);
   ProfileComponentMetadata[] queryProfileComponentMetadata(TypeName[] componentName, ManagedObjectReference profile);
}
