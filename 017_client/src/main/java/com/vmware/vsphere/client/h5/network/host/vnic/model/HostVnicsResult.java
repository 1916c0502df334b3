/*
 * Response for a host's VMkernel adapter list: the rows, the host capability flags, and four
 * support flags that those capabilities lack.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostVnicsResult {

   public HostVnicItem[] items;

   public HostVnicFeatures hostFeatures;

   public boolean isVsanWitnessTrafficSupported;

   public boolean isVsphereBackupNfcTrafficSupported;

   public boolean isNvmeTcpTrafficSupported;

   public boolean isNvmeRdmaTrafficSupported;
}
