/*
 * Plain tally of total, warning and alert counts, all starting at zero.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

public class SensorCounts {

   public int all;
   public int warnings;
   public int alerts;
   
}
