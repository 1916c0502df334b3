// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Cards here lack the library's address type and wake-on-LAN properties.
 */
public class VirtualEthernetCard extends VirtualDevice {
   public String macAddress;
   public ResourceAllocation resourceAllocation;

   public static class DistributedVirtualPortBackingInfo extends VirtualDevice.BackingInfo {
      public PortConnection port;
   }

   public static class LegacyNetworkBackingInfo extends VirtualDevice.BackingInfo {
   }

   public static class NetworkBackingInfo extends VirtualDevice.DeviceBackingInfo {
      public ManagedObjectReference network;
   }

   public static class OpaqueNetworkBackingInfo extends VirtualDevice.BackingInfo {
      public String opaqueNetworkId;
      public String opaqueNetworkType;
   }

   public static class ResourceAllocation extends DynamicData {
      public Long reservation;
      public SharesInfo share;
      public Long limit;
   }
}
