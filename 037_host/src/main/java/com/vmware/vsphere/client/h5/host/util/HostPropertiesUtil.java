package com.vmware.vsphere.client.h5.host.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.PartialMaintenanceModeRuntimeInfo;
import com.vmware.vim.binding.vim.host.PartialMaintenanceModeStatus;

import org.apache.commons.lang.ArrayUtils;

public class HostPropertiesUtil {

   /**
    * Determines the if the host is in a partial maintenance mode based on the connection state
    * (hosts are in partial maintenance mode only when connected).
    *
    * @param partialMaintenanceModeRuntimeInfos
    *           the partial maintenance mode runtime info for the host
    * @param connectionState
    *           the host's current connection state
    *
    * @return if the host is in a partial maintenance mode
    */
   public static boolean getIsHostInPartMainMode(
         PartialMaintenanceModeRuntimeInfo[] partialMaintenanceModeRuntimeInfos,
         HostSystem.ConnectionState connectionState) {

      // Assume the host is not in a partial maintenance mode first, so that all checks return
      // false if the host is not connected.
      boolean isInPartialMMode = false;

      // Only the first non-null element is processed.
      if (!ArrayUtils.isEmpty(partialMaintenanceModeRuntimeInfos)) {
         for (PartialMaintenanceModeRuntimeInfo partialMaintenanceModeSummary : partialMaintenanceModeRuntimeInfos) {
            if (partialMaintenanceModeSummary != null) {
               // The enum constant name is compared with the hostStatus string exactly, so a
               // difference in case reads as not in partial maintenance.
               isInPartialMMode = PartialMaintenanceModeStatus.inPartialMM.name()
                     .equals(partialMaintenanceModeSummary.hostStatus);
               break;
            }
         }
      }

      // Make sure the host is connected.
      return isHostConnected(connectionState) && isInPartialMMode;
   }

   /**
    * Returns true if the given connection state is connected and false otherwise (for example if
    * the connection state is disconnected or not responding).
    *
    * @param connectionState
    *           the current connection state of the host
    * @return true or false based on whether the host is currently connected.
    */
   public static boolean isHostConnected(HostSystem.ConnectionState connectionState) {
      // A null state returns false.
      return (connectionState == HostSystem.ConnectionState.connected) ? true : false;
   }
}
