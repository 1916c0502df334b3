// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

public class Ipv4Types {
   public static class IPv4Config {
   }
   public static class IPv4ConfigReadOnly {
   }
   public enum IPv4Mode {
      dhcp, is_static, unconfigured;
   }
}
