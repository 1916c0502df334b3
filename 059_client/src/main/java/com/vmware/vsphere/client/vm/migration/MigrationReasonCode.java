package com.vmware.vsphere.client.vm.migration;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Contains the list with all supported reason codes.
 */
@Dto
public enum MigrationReasonCode {
   /**
    * The source host the vm belongs to is in Maintenance mode.
    */
   hostInMaintenance,
   /**
    * The VM has 2 or more vCPUs.
    */
   smpFt,
   /**
    * The vm is secondary faults tolerant host.
    */
   ftSecondary,
   /**
    * The vm is primary faults tolerant host, which sill in some intermediate state.
    */
   ftPrimaryNotInCorrectState,
   /**
    * No virtual datacenters are available.
    */
   noAvailableVdcs,
   /**
    * Migration between virtual datacenters is not supported.
    */
   vdcMigrationNotSupported,
   /**
    * The user does not have the required Migrate privilege on the VM.
    */
   noPrivilege
}
