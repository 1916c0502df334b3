/*
 * Immutable pair of a status key and its display message, set once when constructed.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

public class SensorStatus {

   public final String status;
   public final String statusMessage;

   public SensorStatus(String statusKey, String statusMessage) {
      this.status = statusKey;
      this.statusMessage = statusMessage;
   }
}
