// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

public class IpAllocationParams {
   public static class IpAllocationPolicy {
   }
   public static class IpProtocol {
      public static class IPV4 {
      }
      public static class IPV6 {
      }
   }
}
