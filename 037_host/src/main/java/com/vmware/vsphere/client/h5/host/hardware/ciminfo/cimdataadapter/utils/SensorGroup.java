/*
 * Shared string names for sensor groups, held as public static fields that any caller reads by
 * name. Most entries are full group names; the last two are shorter tags that sit beside the full
 * names.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.cimdataadapter.utils;

/**
 * Contains constants about the different sensor groups.
 */
public class SensorGroup {
   public static String BMC = "BMC";
   public static String SEL = "SEL";
   
   /**
    * The value differs from SEL's own, so the two are separate group names.
    */
   public static String SELRECORDS   = "SELRecords";
   
   public static String TEMPERATURE  = "Temperature";
   public static String POWER        = "Power";
   public static String BATTERY      = "Battery";
   public static String STORAGE      = "Storage";
   public static String SYSTEMBOARD  = "SystemBoard";
   public static String BIOS         = "BIOS";
   public static String PCI          = "PCI";
   public static String FAN          = "Fan";
   public static String VOLTAGE      = "Voltage";
   public static String MEMORY       = "Memory";
   public static String WATCHDOG     = "Watchdog";
   public static String SOFTWARE_COMP   = "Software Components";
   public static String OTHER        = "Other";
   public static String PROCESSORS   = "Processors";
   public static String CABLE        = "Cable";
   public static String NETWORK      = "Network";
   
   /**
    * These hold the singular, shorter forms next to "Software Components" and "Processors", kept
    * as separate fields from the full group names.
    */
   public static String SOFTWARE_UI_TAG = "Software";
   public static String PROCESSOR_UI_TAG = "Processor";
}
