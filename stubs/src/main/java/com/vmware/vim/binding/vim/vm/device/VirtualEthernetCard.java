// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualEthernetCard {
   public static class DistributedVirtualPortBackingInfo {
   }
   public static class LegacyNetworkBackingInfo {
   }
   public static class NetworkBackingInfo {
   }
   public static class OpaqueNetworkBackingInfo {
   }
   public static class ResourceAllocation {
   }
}
