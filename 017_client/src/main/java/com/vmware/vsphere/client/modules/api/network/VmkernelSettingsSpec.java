/*
 * Names a VMkernel NIC device and holds one primitive flag per traffic service.
 */
package com.vmware.vsphere.client.modules.api.network;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmkernelSettingsSpec {
   public String vnicDeviceName;
   /**
    * Same services as the boxed flags in VirtualNicEditSpec, but here an unset flag reads as
    * false, never null.
    */
   public boolean isVmotionEnabled;
   public boolean isFtEnabled;
   public boolean isHaEnabled;
   public boolean isVRTrafficEnabled;
   public boolean isVrNfcTrafficEnabled;
   public boolean isProvisioningNfcTrafficEnabled;
   public boolean isVsanEnabled;
   public boolean isVsphereBackupNfcTrafficEnabled;
   public boolean isNvmeTcpTrafficEnabled;
   public boolean isNvmeRdmaTrafficEnabled;

}
