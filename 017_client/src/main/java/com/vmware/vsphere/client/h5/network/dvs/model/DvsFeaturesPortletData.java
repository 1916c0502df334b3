/*
 * Carries switch feature flags and versions to the features portlet as a plain data object with
 * public fields only. The LACP version is kept as a string, next to a separate lacpSupported flag.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data holder for the Distributed virtual switch Features portlet <br>
 */
@Dto
public class DvsFeaturesPortletData {
   public int networkResourceManagementVersion;
   public boolean ipfixSupported;
   public boolean vspanSupported;
   public boolean lldpSupported;
   public String lacpApiVersion;
   public boolean lacpSupported;
   public boolean healthCheckSupported;
   public boolean niocSupported;
   public boolean isVmwareDvs;
   public boolean multicastSnoopingSupported;
   public boolean isNetworkOffloadSupported;
   public boolean isLacpFastModeSupported;
   public String networkOffloadSpecId;
}
