package com.vmware.vsphere.client.cm;

/**
 * Enumeration to represent the health state of the server
 */
public enum HealthState {
   /**
    * toString returns the lowercase wire value, so name() gives "GOOD" but toString() gives
    * "good".
    */
   GOOD("good"),
   WARNING("warning"),
   CRITICAL("critical"),
   UNSUPPORTED("unsupported"),
   UNKNOWN("unknown"),
   ;
   private final String value;

   HealthState(final String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return value;
   }
}
