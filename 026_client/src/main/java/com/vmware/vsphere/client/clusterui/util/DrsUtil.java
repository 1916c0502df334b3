package com.vmware.vsphere.client.clusterui.util;

/**
 * DRS helpers.
 */
public class DrsUtil {
   /**
    * The most aggressive vMotion rate of the DRS configuration.
    */
   private static final int MIN_VMOTION_RATE = 1;

   /**
    * The most conservative vMotion rate of the DRS configuration.
    */
   private static final int MAX_VMOTION_RATE = 5;

   /**
    * The migration threshold shown for a DRS vMotion rate: the rate runs from 1 (most aggressive)
    * to 5 (most conservative), the threshold the other way, from 1 (conservative) to 5
    * (aggressive).
    */
   public static int getDrsVMotionMigrationThreshold(int vmotionRate) {
      return MIN_VMOTION_RATE + MAX_VMOTION_RATE - vmotionRate;
   }
}
