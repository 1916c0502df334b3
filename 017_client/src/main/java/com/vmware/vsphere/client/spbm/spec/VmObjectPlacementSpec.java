package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

// This is a simple wrapper spec class for VM placement specs
public class VmObjectPlacementSpec {
   /**
    * Identifies the object by string id, not by a managed object reference.
    */
   public String vmObjectId;
   public ManagedObjectReference storage;
   public ProfileId profileId;
}
