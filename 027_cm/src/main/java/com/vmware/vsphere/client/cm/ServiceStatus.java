package com.vmware.vsphere.client.cm;

/**
 * Common service status type, used by infrastructure and administrative
 * servers.
 */
public enum ServiceStatus {
   /**
    * The service is running.
    */
   RUNNING("running", true, false),
   /**
    * The service is stopped, and no error occurred.
    */
   STOPPED_NORMAL("stoppedNormal", false, true),
   /**
    * The service is stopped due to an error.
    */
   STOPPED_ABNORMAL("stoppedAbnormal", false, true),
   /**
    * Current service status is unknown.
    */
   UNKNOWN("unknown", false, false);

   private final String value;
   private final boolean isRunningState;
   private final boolean isStoppedState;

   /**
    * No constant sets both flags, and UNKNOWN sets neither. A false isRunningState() therefore
    * does not imply a stopped service.
    */
   ServiceStatus(
            final String value,
            final boolean runningState,
            final boolean stoppedState) {
      this.value = value;
      this.isRunningState = runningState;
      this.isStoppedState = stoppedState;
   }

   @Override
   public String toString() {
      return value;
   }

   public boolean isRunningState() {
      return isRunningState;
   }

   /**
    * True for both normal and abnormal stops, false for RUNNING and UNKNOWN.
    */
   public boolean isStoppedState() {
      return isStoppedState;
   }
}
