package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains the possible migration options for a vm. The VmMigrationOptions only contains
 * the vm as a mo reference. The options for this vm are specified in a list of
 * VmMigrationAvailabilityOptions.
 */
@data
public class VmMigrationOptions extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   public ManagedObjectReference vm;
   /**
    * One entry per migration type evaluated for vm, each with its own availability flag and
    * reasons.
    */
   public VmMigrationAvailabililityOptions[] migrationAvailabilityOptions;

}
