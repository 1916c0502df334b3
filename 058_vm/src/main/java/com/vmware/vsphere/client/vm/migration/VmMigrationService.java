package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;

/**
 * Both methods declare a bare Exception, so callers have to catch broadly, as the property
 * provider does.
 */
public interface VmMigrationService {

   /**
    * Get vm migration options for multiple vms.
    */
   public VmMigrationOptions[] getVmMigrationOptions(ManagedObjectReference[] vmRefs)
         throws Exception;

   /**
    * Validate a given vm and its relocate spec parameters and return errors and
    * warnings.
    */
   public ValidationResult validate(ManagedObjectReference vmRef,
         LocationSpec locationSpec) throws Exception;

}
