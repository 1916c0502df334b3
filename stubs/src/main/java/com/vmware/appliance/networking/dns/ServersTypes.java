// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking.dns;

public class ServersTypes {
   public static class DNSServerConfig {
   }
   public static class DNSServerMode {
      public enum Values {
         dhcp;
      }
   }
}
