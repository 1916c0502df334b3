package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

public class NetworkOffloadUtil {

   private static final String NONE_NETWORK_OFFLOAD = "none";

   /**
    * Checks if the network offload configuration for VDS is enabled
    *
    * @param dpuCapability - dpuFeatureCapability object of DVS,
    * @param networkOffloadSpecId - Network Offload specification Identifier,
    * @return true if the network offload configuration of VDS is enabled otherwise false
    */
   public static boolean isNetworkOffloadEnabled(
         VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability,
         String networkOffloadSpecId) {
      // A null spec id means offload is off. "none" is compared ignoring case, so "NONE" also
      // means off.
      return dpuCapability != null && dpuCapability.networkOffloadSupported
            && networkOffloadSpecId != null
            && !networkOffloadSpecId.equalsIgnoreCase(NONE_NETWORK_OFFLOAD);
   }
}
