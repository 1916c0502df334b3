package com.vmware.vsphere.client.h5.network.dvs.model;

/**
 * Plain model with no query annotations. Flags default to false and versions to 0 or null until
 * set.
 */
public class DvsFeaturesPortletData {

   // version of the network resource management
   public int networkResourceManagementVersion;

   public boolean ipfixSupported;

   public boolean vspanSupported;

   public boolean lldpSupported;

   // version of the lacp
   public String lacpApiVersion;

   public boolean lacpSupported;

   public boolean healthCheckSupported;

   public boolean niocSupported;

   public boolean isVmwareDvs;

   public boolean multicastSnoopingSupported;
}
