/*
 * Scale factors: bytes per megabyte and gigabyte, and hertz counts in megahertz units.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

class SensorUnitConstants {
   static final long ONE_MEGABYTE = 1048576L;
   static final long ONE_GIGABYTE = ONE_MEGABYTE * 1024L;
   static final long ONE_GIGAHERTZ = 1000L;
   static final long ONE_MEGAHERTZ = 1L;

   private SensorUnitConstants() {
   }
}
