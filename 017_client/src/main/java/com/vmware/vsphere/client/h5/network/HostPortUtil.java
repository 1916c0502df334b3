/*
 * Computes how many ports a host can still hand out: it adds up the ports configured on its proxy
 * switches and standard virtual switches and subtracts that sum from the capability's standard
 * switch port limit.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

public class HostPortUtil {
   public static int calculateAvailablePortsCountByNetworkInfo(
         HostNetworkCapability networkCapabilities,
         VirtualSwitch[] vSwitches,
         HostProxySwitch[] hostProxySwitches) {
      
      // Returns -1 rather than a count when capabilities are missing or proxy switch auto-scaling
      // is supported.
      if (networkCapabilities == null || networkCapabilities.proxySwitchAutoScaleSupported) {
         return -1;
      }

      int usedPortNumbers = 0;
      if (hostProxySwitches != null) {
         for (HostProxySwitch hostProxySwitch : hostProxySwitches) {
            usedPortNumbers += hostProxySwitch.numPorts;
         }
      }
      
      if (vSwitches != null) {
         for (VirtualSwitch virtualSwitch : vSwitches) {
            if (virtualSwitch.spec != null) {
               usedPortNumbers += virtualSwitch.spec.numPorts;
            }
         }
      }

      // Clamped at zero, so a limit of 100 with 120 ports used yields 0, not -20.
      return networkCapabilities.vssMaxPortLimit - usedPortNumbers
            > 0 ? networkCapabilities.vssMaxPortLimit - usedPortNumbers : 0;
   }
}
