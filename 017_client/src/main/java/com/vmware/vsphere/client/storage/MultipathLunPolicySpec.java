package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.MultipathInfo;

// This is a wrapper class with the policy and lun id that will be used to call
// HostMultipathStateInfo.setMultipathLunPolicy method to create a new policy or update existing one
public class MultipathLunPolicySpec {
   public String logicalUnitId;
   /**
    * Typed policy object; HppMultipathLunPolicySpec holds its policy as a string map instead.
    */
   public MultipathInfo.LogicalUnitPolicy policy;
}
