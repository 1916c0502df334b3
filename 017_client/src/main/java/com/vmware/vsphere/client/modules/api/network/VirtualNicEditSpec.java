/*
 * Describes an edit to a virtual NIC by name: its VirtualNic.Specification, a service-console
 * flag, one enable flag per traffic service, and the changed NicType settings.
 */
package com.vmware.vsphere.client.modules.api.network;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VirtualNicEditSpec {
   public String virtualNicName;
   public boolean isServiceConsoleVirtualNic;
   public VirtualNic.Specification spec;
   /**
    * These service flags are boxed, so each can also be null, unlike the primitive service-console
    * flag above.
    */
   public Boolean isVmotionEnabled;
   public Boolean isFtEnabled;
   public Boolean isHaEnabled;
   public Boolean isVRTrafficEnabled;
   public Boolean isVrNfcTrafficEnabled;
   public Boolean isProvisioningNfcTrafficEnabled;
   public Boolean isVsanEnabled;
   public Boolean isVsphereBackupNfcTrafficEnabled;
   public Boolean isNvmeTcpTrafficEnabled;
   public Boolean isNvmeRdmaTrafficEnabled;
   public VirtualNicManager.NicType[] changedVmkSettings;
}
