package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Availability of one migration type. When built by VmMigrationOptionsBuilder, reasons stays null
 * while the type remains available.
 */
@data
public class VmMigrationAvailabililityOptions extends DataObjectImpl {

   /**
    * SUID
    */
   private static final long serialVersionUID = 1L;

   /**
    * The type of migration.
    */
   public MigrationType type;
   /**
    * Whether this type of migration is available.
    */
   public Boolean available;
   /**
    * The list with reason codes
    */
   public MigrationReasonCode[] reasons;
}
