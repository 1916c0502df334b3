/*
 * Direct-path states of a device, including reboot-pending ones.
 */
package com.vmware.vsphere.client.h5.host.vmdp;

public enum VmdpDeviceStatus {
   AVAILABLE,

   AVAILABLE_PENDING,

   NOT_CONFIGURABLE,

   UNAVAILABLE,

   UNAVAILABLE_PENDING;
}
