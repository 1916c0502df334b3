package com.vmware.vsphere.client.vmui.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 *
 * Checks if the selected compute resource is a valid compute resource for VM provisioning.
 *
 */
public interface ComputeResourceCompatibilityValidator {

   /**
    * objRef is the source object. The clone spec uses it only when it is a VirtualMachine.
    */
   ComputeResourceCompatibilityResult validate(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) throws Exception;
}
