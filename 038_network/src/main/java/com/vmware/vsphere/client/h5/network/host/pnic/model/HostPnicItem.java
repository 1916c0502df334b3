/*
 * Data holder for one physical NIC row: device name, the switch it attaches to with its icon,
 * actual and configured speed, MAC, wake-on-LAN support, network hint and SR-IOV details.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vsphere.client.network.host.api.SriovInfoItem;

public class HostPnicItem {
   public static class VirtualSwitch {
      public String switchName;
      public String iconId;
   }
   public String device;
   public VirtualSwitch virtualSwitch;
   public Integer actualSpeed;
   public Integer configuredSpeed;
   public String mac;
   public boolean wakeOnLanSupported;
   public String networkHint;
   public SriovInfoItem sriovInfo;
}
