package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;

/**
 * Provides information for migrating vms.
 */
public interface VmMigrationService {
   
   /**
    * Validates the given location spec for the vm.
    * @param vm The vm reference to validate
    * @param spec LocationSpec
    * @return ValidationResult 
    */
   ValidationResult validate(ManagedObjectReference vm, LocationSpec spec) throws Exception;

   /**
    * Provide information about supported migrations for the provided vms.
    * @param vms The list of vms to obtain the list.
    * @return VmMigrationOptions[]
    */
   VmMigrationOptions[] getVmMigrationOptions(ManagedObjectReference[] vms) throws Exception;

}
