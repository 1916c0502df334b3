/*
 * Describes one physical adapter row: device, MAC, actual and configured speeds, DPU id,
 * Wake-on-LAN support, network hint and SR-IOV item. A nested type names its switch and icon.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.network.host.api.SriovInfoItem;

@Dto
public class HostPnicItem {
   public VirtualSwitch virtualSwitch;
   public Integer actualSpeed;
   public Integer configuredSpeed;
   public String device;
   public String mac;
   public String dpuId;
   public boolean wakeOnLanSupported;
   public String networkHint;
   public SriovInfoItem sriovInfo;

   @Dto
   public static class VirtualSwitch {
      public String switchName;
      public String iconId;
   }
}
