package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specs class to hold information relevant for the migration operations.
 *
 */
@Dto
public class MigrateVmPropertySpec {

   /**
    * The source network
    */
   public ManagedObjectReference sourceNetworkRef;

   /**
    * The datacenter
    */
   public ManagedObjectReference datacenterRef;
}
