package com.vmware.vsphere.client.vm.migration;

/**
 * This class contains reason codes for the invalid VM Migration options.
 */
public enum MigrationReasonCode {

   /**
    * Explains why a migration type is reported unavailable for a VM.
    */
   hostInMaintenance,
   smpFt,
   ftSecondary,
   ftPrimaryNotInCorrectState,
   noAvailableVdcs,
   vdcMigrationNotSupported,
   noPrivilege;

}
