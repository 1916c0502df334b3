/*
 * Units a sensor value can be shown in, each tied to a message key. getUnitLabel resolves the key
 * through CimMessageReader on each call.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;

enum SensorUnit {
   MEGAHERTZ("megaHertz"),
   GIGAHERTZ("gigaHertz"),
   BITS("bits"),
   BYTES("bytes"),
   GIGABYTE("gigabyte"),
   MEGABYTE("megabyte"),
   /**
    * An empty key, used wherever a value has no unit.
    */
   NO_UNIT("");

   private final String unitKey;

   SensorUnit(final String unitKey) {
      this.unitKey = unitKey;
   }

   /**
    * Gets the localized unit label.
    *
    * @return the localized unit
    */
   public String getUnitLabel() {
      return CimMessageReader.getMessage(unitKey);
   }
}
