package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

/**
 * One detail row of a sensor: its localized label and its formatted value.
 */
public class SensorDetails {

   public final String label;
   public final String value;

   public SensorDetails(String label, String value) {
      this.label = label;
      this.value = value;
   }

   @Override
   public String toString() {
      return "\n" + label + ": " + value;
   }
}
