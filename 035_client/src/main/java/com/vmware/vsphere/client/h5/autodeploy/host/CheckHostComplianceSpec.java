package com.vmware.vsphere.client.h5.autodeploy.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Spec with required parameters to run a double check compliance for a host.
 */
public class CheckHostComplianceSpec {

   public ManagedObjectReference host;

   /**
    * The no-arg constructor leaves host null until it is set.
    */
   public CheckHostComplianceSpec() {
   }

}
