/*
 * Maps the transport binding object of a plug-store topology target to one enum constant by
 * runtime type. StorageDeviceData keeps an array of these values for each device.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.BlockAdapterTargetTransport;
import com.vmware.vim.binding.vim.host.FibreChannelOverEthernetTargetTransport;
import com.vmware.vim.binding.vim.host.FibreChannelTargetTransport;
import com.vmware.vim.binding.vim.host.InternetScsiTargetTransport;
import com.vmware.vim.binding.vim.host.ParallelScsiTargetTransport;
import com.vmware.vim.binding.vim.host.PcieTargetTransport;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.RdmaTargetTransport;
import com.vmware.vim.binding.vim.host.SerialAttachedTargetTransport;
import com.vmware.vim.binding.vim.host.TcpTargetTransport;

public enum StorageDeviceTransport {
   FCOETRANSPORT, FCTRANSPORT, ISCSITRANSPORT, PARALLELTRANSPORT,
   BLOCKTRANSPORT, SASTRANSPORT, PCIETRANSPORT, RDMATRANSPORT, TCPTRANSPORT;

   /**
    * Checks instanceof in a fixed order and returns the first match. Unlike StorageAdapterType,
    * this enum has no UNKNOWN constant: a null target, a null transport or an unlisted transport
    * type all yield null, so callers must handle null.
    */
   public static StorageDeviceTransport getTransport(PlugStoreTopology.Target target) {
      if (target == null || target.transport == null) {
         return null;
      } else if (target.transport instanceof FibreChannelOverEthernetTargetTransport) {
         // FibreChannelOverEthernetTargetTransport extends FibreChannelTargetTransport in the
         // vSphere API, so it is tested first. With the order reversed, FCoE targets would map to
         // FCTRANSPORT.
         return FCOETRANSPORT;
      } else if (target.transport instanceof FibreChannelTargetTransport) {
         return FCTRANSPORT;
      } else if (target.transport instanceof InternetScsiTargetTransport) {
         return ISCSITRANSPORT;
      } else if (target.transport instanceof ParallelScsiTargetTransport) {
         return PARALLELTRANSPORT;
      } else if (target.transport instanceof BlockAdapterTargetTransport) {
         return BLOCKTRANSPORT;
      } else if (target.transport instanceof SerialAttachedTargetTransport) {
         return SASTRANSPORT;
      } else if (target.transport instanceof PcieTargetTransport) {
         return PCIETRANSPORT;
      } else if (target.transport instanceof RdmaTargetTransport) {
         return RDMATRANSPORT;
      } else if (target.transport instanceof TcpTargetTransport) {
         return TCPTRANSPORT;
      } else {
         // An unlisted transport type also gives null rather than a fallback constant.
         return null;
      }
   }
}
