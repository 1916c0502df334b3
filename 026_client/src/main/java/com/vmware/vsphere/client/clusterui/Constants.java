/*
 * Shared constants for the cluster wizards, settings and validators: keys for the HA VM monitoring
 * sensitivity presets and the failure interval, minimum uptime, max failures and max failure
 * window tied to the low, medium and high presets.
 */
package com.vmware.vsphere.client.clusterui;

/**
 * Class containing constants that are used in the cluster wizards, settings
 * and validators.
 */
@SuppressWarnings("nls")
public class Constants {

   // High availability VM monitoring constants
   public static final String HA_VM_MONITORING_CONFIGURATION_LOW = "0";
   /**
    * CUSTOM has no matching numeric constants below, unlike LOW, MEDIUM and HIGH.
    */
   public static final String HA_VM_MONITORING_CONFIGURATION_MEDIUM = "1";
   public static final String HA_VM_MONITORING_CONFIGURATION_HIGH = "2";
   public static final String HA_VM_MONITORING_CONFIGURATION_CUSTOM = "3";

   // HA VM monitoring config constants
   public static final int HA_NO_MAX_FAILURE_WINDOW = -1;

   /**
    * From low to high, the interval and uptime halve (120/480, 60/240, 30/120), max failures stays
    * 3, and the window falls from 604800 to 86400 to 3600.
    */
   public static final int HA_LOW_FAILURE_INTERVAL = 120;
   public static final int HA_LOW_MIN_UPTIME = 480;
   public static final int HA_LOW_MAX_FAILURES = 3;
   public static final int HA_LOW_MAX_FAILURE_WINDOW = 604800;

   public static final int HA_MEDIUM_FAILURE_INTERVAL = 60;
   public static final int HA_MEDIUM_MIN_UPTIME = 240;
   public static final int HA_MEDIUM_MAX_FAILURES = 3;
   public static final int HA_MEDIUM_MAX_FAILURE_WINDOW = 86400;

   public static final int HA_HIGH_FAILURE_INTERVAL = 30;
   public static final int HA_HIGH_MIN_UPTIME = 120;
   public static final int HA_HIGH_MAX_FAILURES = 3;
   public static final int HA_HIGH_MAX_FAILURE_WINDOW = 3600;

}
