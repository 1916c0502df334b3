package com.vmware.vsphere.client.h5.autodeploy.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Spec with required parameters to run a double check compliance for one or more hosts.
 */
public class CheckMultiHostComplianceSpec {
   public ManagedObjectReference[] hosts;

   /**
    * Primitive boolean, so it is false unless explicitly set.
    */
   public boolean isLiveRuleset;
   public ManagedObjectReference[] rulesToActivate;
}
