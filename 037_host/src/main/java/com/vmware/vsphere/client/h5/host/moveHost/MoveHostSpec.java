package com.vmware.vsphere.client.h5.host.moveHost;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * 
 * Required parameters from Web Client for the result, involves move RPs and VMs option, etc.
 * 
 */
public class MoveHostSpec {
   /**
    * Per-host result arrays downstream keep the same order as these references.
    */
   public ManagedObjectReference[] entities;
   public MoveVmsAndRpsConfigSpec moveVmsAndRpsConfigSpec;
   public boolean allowLoosingNestedRps;
}
