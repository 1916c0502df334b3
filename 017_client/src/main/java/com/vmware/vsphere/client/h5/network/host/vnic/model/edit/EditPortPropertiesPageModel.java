/*
 * Port properties page state for editing a VMkernel adapter: the network stack, one enabled flag
 * per traffic service, the MTU with its allowed range, and matching supported and configurable
 * flags that tell the page which services it may offer.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class EditPortPropertiesPageModel {

   public String tcpIpStackName;

   public boolean isTcpIpStackTheDefaultOne;

   public boolean isVmotionEnabled;

   public boolean isProvisioningNfcTrafficEnabled;

   public boolean isFtEnabled;

   public boolean isHaEnabled;

   public boolean isVRTrafficEnabled;

   public boolean isVrNfcTrafficEnabled;

   public boolean isVsanEnabled;

   public boolean isVsphereBackupNfcTrafficEnabled;

   public boolean isNvmeTcpTrafficEnabled;

   public boolean isNvmeRdmaTrafficEnabled;

   public int mtuInBytes;

   /**
    * The bounds default to 1280 and 9000 bytes unless a caller sets them; mtuInBytes starts at 0
    * and is not checked against them here.
    */
   public int minMtuSupported = 1280;

   public int maxMtuSupported = 9000;

   public boolean isVmotionConfigurable;

   public boolean isProvisioningConfigurable;

   public boolean isTcpIpStackSupported;

   public boolean isVrTrafficSupported;

   public boolean isVrNfcTrafficSupported;

   public boolean isProvisioningNfcTrafficSupported;

   public boolean isVsanSupported;

   public boolean isVsphereBackupNfcTrafficSupported;

   public boolean isNvmeTcpTrafficSupported;

   public boolean isNvmeRdmaTrafficSupported;
}
