package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;

/**
 * Service behind VM migration: validates a chosen target location and reports, per VM, which
 * migration types are available and why others are not.
 */
public interface VmMigrationService {


   /**
    * Validates the location spec for migrating the given VM.
    *
    * @param vmMORef the VM to migrate
    * @param locationSpec the location spec that needs to be validated
    * @return the validation result
    */
   public ValidationResult validate(ManagedObjectReference vmMORef, LocationSpec locationSpec)
         throws Exception;

   /**
      * Returns the migration options available for each of the given VMs.
      *
      * @param vmMorefs the VMs to check
      * @return migration options per VM
      */
    public VmMigrationOptions[] getVmMigrationOptions( ManagedObjectReference[] vmMorefs)
            throws Exception;
}
