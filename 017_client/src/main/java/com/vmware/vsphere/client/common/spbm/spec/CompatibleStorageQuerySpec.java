package com.vmware.vsphere.client.common.spbm.spec;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Specification data structure used for querying the storage compatible with a profile.
 */
public class CompatibleStorageQuerySpec {

   public Profile profile;
   public ManagedObjectReference[] vmRefs;
   public ManagedObjectReference[] datastoreRefs;
   public ManagedObjectReference[] storagePodsRefs;

}
