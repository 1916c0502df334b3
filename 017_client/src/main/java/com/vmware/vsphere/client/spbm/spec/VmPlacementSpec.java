package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

// This is a simple wrapper spec class for VM placement specs
@Dto
public class VmPlacementSpec {
   /**
    * Only datastore is required; profileId, host and vm are optional and may be null.
    */
   public ManagedObjectReference datastore;
   @optional
   public ProfileId profileId;
   @optional
   public ManagedObjectReference host;
   @optional
   public ManagedObjectReference vm;
}
