/*
 * Orders sensors for the grid by health value, then newest timestamp first, then name. A null
 * health or name sorts first, but a null timestamp sorts last.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import java.util.Comparator;

/**
 * Comparator for grid sorting
 */
public class SensorComparator implements Comparator<Sensor> {

   @Override
   public int compare(Sensor o1, Sensor o2) {
      // Values compare as strings, not numbers, so the order is "", "0", "10", "15", "5" and
      // normal sorts after alert.
      int healthStatusCompare = (o1.healthStatus == null) ? 
            ((o2.healthStatus == null) ? 0 : -1) : 
            (o2.healthStatus == null) ? 1 : o1.healthStatus.getValue()
            .compareTo(o2.healthStatus.getValue());
            
      if (healthStatusCompare != 0) {
         return healthStatusCompare;
      }
      
      int timestampCompare = (o1.timestamp == null) ? 
            ((o2.timestamp == null) ? 0 : 1) : 
            (o2.timestamp == null) ? -1 : Long.compare(o2.timestamp, o1.timestamp);
      
      if (timestampCompare != 0) {
         return timestampCompare;
      }
      
      // compare sensor names - sort by x before y
      return (o1.name == null) ? ((o2.name == null) ? 0 : -1)
            : (o2.name == null) ? 1 : o1.name.compareTo(o2.name);
   }
}
