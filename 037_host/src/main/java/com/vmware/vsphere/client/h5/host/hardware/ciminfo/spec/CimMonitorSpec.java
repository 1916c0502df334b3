/*
 * Holds which of three CIM monitor operations a request asks to run.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.spec;

public class CimMonitorSpec {
   public enum OperationId {
      REFRESH_DATA,
      RESET_SENSORS,
      RESET_EVENTS_LOG;
   }

   public OperationId operationId;
}
