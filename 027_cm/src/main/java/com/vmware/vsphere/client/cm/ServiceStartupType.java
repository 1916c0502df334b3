package com.vmware.vsphere.client.cm;

/**
 * Machine service (not the same as deployment service) startup type.
 */
public enum ServiceStartupType {
   AUTOMATIC("automatic"),
   MANUAL("manual"),
   DISABLED("disabled"),
   UNKNOWN("unknown");

   private final String _value;

   ServiceStartupType(final String value) {
      this._value = value;
   }

   @Override
   public String toString() {
      // Returns the lowercase value, so name() gives "AUTOMATIC" but toString() gives "automatic".
      return _value;
   }
}
