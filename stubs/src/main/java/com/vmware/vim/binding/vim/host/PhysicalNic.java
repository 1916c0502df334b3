// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class PhysicalNic {
   public static class CdpDeviceCapability {
   }
   public static class CdpInfo {
   }
   public static class LinkSpeedDuplex {
   }
   public static class LldpInfo {
   }
   public static class NetworkHint {
      public static class IpNetwork {
      }
      public static class NamedNetwork {
      }
   }
   public enum ResourcePoolSchedulerDisallowedReason {
      hardwareUnsupported, userOptOut;
   }
}
