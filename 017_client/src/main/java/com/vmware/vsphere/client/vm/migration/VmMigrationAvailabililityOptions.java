package com.vmware.vsphere.client.vm.migration;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationAvailabililityOptions {

   public MigrationType type;

   /**
    * Boxed Boolean, so callers must handle null as well as true/false.
    */
   public Boolean available;

   /**
    * Reason codes to display reason for why migration is disabled
    */
   public MigrationReasonCode[] reasons;
}
