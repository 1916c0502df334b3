package com.vmware.vsphere.client.vm.migration;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Reasons why a VM migration is disabled; several can be reported together in
 * VmMigrationAvailabililityOptions.reasons.
 */
@Dto
public enum MigrationReasonCode {

   /**
    * Migration is disabled as the source host is in maintenance mode.
    */
   hostInMaintenance,

   /**
    * The VM is enabled for SMP-FT.
    */
   smpFt,

   /**
    * The VM is a SMP-FT secondary VM.
    */
   ftSecondary,

   /**
    * The SMP-FT primary is not in correct state for migration.
    */
   ftPrimaryNotInCorrectState,

   /**
    * The user doesnt have any associated vDCs.
    */
   noAvailableVdcs,

   /**
    * Migration to a vDC is not supported for the VM.
    */
   vdcMigrationNotSupported,

   /**
    * Privilege error.
    */
   noPrivilege
}
