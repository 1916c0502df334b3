/*
 * Holds one VM reference with its migration availability entries, each giving a migration type,
 * whether it is available and reason codes; getVmMigrationOptions returns one per VM.
 */
package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Each element of migrationAvailabilityOptions describes one MigrationType for the VM in the vm
 * field.
 */
@data
public class VmMigrationOptions extends DataObjectImpl {

   /**
    * SUID
    */
   private static final long serialVersionUID = 1L;

   /**
    * The vm reference
    */
   public ManagedObjectReference vm;
   /**
    * The list with available options
    */
   public VmMigrationAvailabililityOptions[] migrationAvailabilityOptions;
}
