/*
 * Carries an optional host and an optional fault tolerance config spec for creating a secondary
 * VM, and either may be left null.
 */
package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmCreateSecondarySpec {

   /**
    * Host for the secondary VM
    */
   @optional
   public ManagedObjectReference host;

   /**
    * Marked optional like the host, so callers may leave it null.
    */
   @optional
   public FaultToleranceConfigSpec configSpec;
}
