/*
 * Chooses the display unit for a raw sensor number, using the same cut-offs as
 * SensorValueParser.parseCapacity and parseClockSpeed so the unit matches the scaled number they
 * produce. Byte counts of at least 2^30 get GIGABYTE and of at least 2^20 MEGABYTE, while clock
 * speeds of 1000 MHz or more get GIGAHERTZ.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Class for units parsing.
 */
class SensorUnitParser {

   SensorUnit getMemoryUnit(String rawMemoryValueInBytes) {
      SensorUnit memoryUnit;
      if (NumberUtils.isNumber(rawMemoryValueInBytes)) {
         long capacity = Long.parseLong(rawMemoryValueInBytes);
         // For example "3221225472" gives GIGABYTE, paired with the "3" that parseCapacity
         // produces; non-numeric input keeps BYTES because parseCapacity returns such input
         // unchanged.
         if (capacity >= 1073741824L) {
            memoryUnit = SensorUnit.GIGABYTE;
         } else if (capacity >= 1048576L) {
            memoryUnit = SensorUnit.MEGABYTE;
         } else {
            memoryUnit = SensorUnit.BYTES;
         }
      } else {
         memoryUnit = SensorUnit.BYTES;
      }

      return memoryUnit;
   }

   SensorUnit getClockSpeedUnit(String rawClockSpeedInMegahertz) {
      SensorUnit memoryUnit;
      if (NumberUtils.isNumber(rawClockSpeedInMegahertz)) {
         long clockSpeed = Long.parseLong(rawClockSpeedInMegahertz);
         // "2400" gives GIGAHERTZ, paired with "2" from parseClockSpeed; anything below 1000, or
         // non-numeric, stays MEGAHERTZ.
         if (clockSpeed >= 1000) {
            memoryUnit = SensorUnit.GIGAHERTZ;
         } else {
            memoryUnit = SensorUnit.MEGAHERTZ;
         }
      } else {
         memoryUnit = SensorUnit.MEGAHERTZ;
      }

      return memoryUnit;
   }
}
