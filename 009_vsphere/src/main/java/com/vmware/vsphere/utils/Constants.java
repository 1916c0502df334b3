/*
 * String constants shared across the module: two host model names and one host option key.
 */
package com.vmware.vsphere.utils;

public class Constants {
   public static final String MOBILITY_PLATFORM_HOST_MODEL = "VMware Mobility Platform";

   public static final String SKYLARK_HOST_MODEL = "SkyLark 9";
   
   public static final String WITNESS_HOST_OPTION_KEY = "Misc.vsanWitnessVirtualAppliance";
}
