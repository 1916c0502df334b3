package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationOptions {

   /**
    * The VM these availability options apply to; one entry per requested VM.
    */
   public ManagedObjectReference vm;

   /**
    * Migration options along with reson code to dislplay the reason behind enablement or disablement
    */
   public VmMigrationAvailabililityOptions[] migrationAvailabilityOptions;
}
