/*
 * Orders HealthState values by importance so that sorting puts CRITICAL first, then WARNING,
 * UNKNOWN, GOOD and UNSUPPORTED, through one lazily created shared instance.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vsphere.client.cm.HealthState;

import java.util.Comparator;

/**
 * Comparator implementation for VM's HealthState.
 */
public final class HealthStateComparator implements Comparator<HealthState> {

   private HealthStateComparator() {}

   private static HealthStateComparator INSTANCE = null;

   /*
    * Essentially, an ordered list of HealthState's, which is sorted from most important to least
    * important.
    */
   private static HealthState[] HEALTH_STATES_SORTING_ORDER = new HealthState[] {
         HealthState.CRITICAL, HealthState.WARNING,
         HealthState.UNKNOWN,
         HealthState.GOOD, HealthState.UNSUPPORTED
   };

   public static HealthStateComparator getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new HealthStateComparator();
      }

      return INSTANCE;
   }

   @Override
   public int compare(HealthState health1, HealthState health2) {
      if (health1 == health2) {
         return 0;
      }

      for (HealthState health : HEALTH_STATES_SORTING_ORDER) {
         if (health == health1) {
            return -1;
         }

         if (health == health2) {
            return 1;
         }
      }

      return 0;
   }

}
