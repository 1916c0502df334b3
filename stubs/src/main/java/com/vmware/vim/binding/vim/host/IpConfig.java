// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class IpConfig {
   public static class IpV6Address {
   }
   public enum IpV6AddressConfigType {
      dhcp, linklayer, manual, random;
   }
   public static class IpV6AddressConfiguration {
   }
}
