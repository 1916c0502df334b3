/*
 * Shared constants for the remediation steps: icon classes, requirement strings matched against a
 * host's remediation requirements, the DRS behavior name, precheck states and execution statuses.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

public class RemediateConstants {

   public static class Icons {
      public static final String ERROR_ICON_CLASS = "vx-icon-error";
      public static final String WARNING_ICON_CLASS = "vx-icon-warn";
      public static final String SUCCESS_ICON_CLASS = "vx-icon-compliant";
   }

   /**
    * Each host requirement entry is compared with these by equals; outside a fully automated DRS
    * cluster, either one forces the maintenance-mode precheck states unless the host is already in
    * maintenance mode.
    */
   public static final String MAINTENANCE_MODE_REQUIERED = "maintenanceModeRequired";
   public static final String REBOOT_REQUIRED = "rebootRequired";

   public static class DefaultDrsBehaviorConstants {
      /**
       * Compared with the name() of the cluster's default DRS behavior, so it must match that enum
       * constant's name exactly.
       */
      public static final String FULL_AUTOMATED = "fullyAutomated";
   }

   /**
    * The precheck picks one value and looks up its message and icon in a map; a value with no map
    * entry yields a null lookup.
    */
   public static enum State {
      HOST_CAN_NOT_BE_REMEDIATED_MM_AND_REBOOT_REQUIRED,
      HOST_CAN_NOT_BE_REMEDIATED_REQUIRES_MM,
      HOST_WILL_BE_PUT_IN_MM_AND_REQUIRES_REBOOT,
      HOST_REQUIRES_REBOOT,
      HOST_WILL_BE_PUT_IN_MM,
      HOST_CAN_BE_REMEDIATED,
      HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_ERROR,
      HOST_CAN_NOT_BE_REMEDIATED_THERE_IS_NO_DATA
   }

   /**
    * FAILED, STATE_NOT_SATISFIED and any unknown status show the host's errors as children;
    * SUCCESS shows its tasks; the other statuses show none.
    */
   public static class StatusConstants {
      public static final String SUCCESS = "success";
      public static final String FAILED = "failed";
      public static final String REBOOT_FAILED = "reboot_failed";
      public static final String STATE_NOT_SATISFIED = "state_not_satisfied";
      public static final String EXIT_MAINTENANCE_MODE_FAILED = "exit_maintenancemode_failed";
      public static final String CANCELED = "canceled";
   }
}
