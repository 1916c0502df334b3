// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

public class Ipv6Types {
   public static class IPv6Address {
   }
   public static class IPv6AddressOrigin {
   }
   public static class IPv6AddressReadOnly {
   }
   public static class IPv6AddressStatus {
   }
   public static class IPv6Config {
   }
   public static class IPv6ConfigReadOnly {
   }
}
