package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * In this class there is availability option for a particular migration type and vm,
 * together with any reasons codes supporting it.
 */
@data
public class VmMigrationAvailabililityOptions extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   public MigrationType type;
   /**
    * Boxed Boolean, so it can be null when never set, which a primitive could not be.
    */
   public Boolean available;
   public MigrationReasonCode[] reasons;

}
