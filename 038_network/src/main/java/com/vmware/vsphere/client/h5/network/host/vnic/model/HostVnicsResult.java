package com.vmware.vsphere.client.h5.network.host.vnic.model;

/**
 * Vnic rows for one host, together with host-level feature flags.
 */
public class HostVnicsResult {

   public HostVnicItem[] items;

   public HostVnicFeatures hostFeatures;

   /**
    * True if the vSAN witness traffic type is supported by the host.
    */
   public boolean isVsanWitnessTrafficSupported;
}
