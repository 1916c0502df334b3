// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class VirtualNic {
   public static class Config {
   }
   public static class IpRouteSpec {
   }
   public static class OpaqueNetworkSpec {
   }
   public static class Specification {
   }
}
