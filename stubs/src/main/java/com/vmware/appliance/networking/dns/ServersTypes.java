// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking.dns;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class ServersTypes {

   public static final class DNSServerMode extends ApiEnumeration<DNSServerMode> {
      private static final long serialVersionUID = 1L;

      public static final DNSServerMode dhcp = new DNSServerMode("dhcp");
      public static final DNSServerMode is_static = new DNSServerMode("is_static");

      private static final DNSServerMode[] VALUES = { dhcp, is_static };

      private DNSServerMode(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static DNSServerMode valueOf(String name) {
         for (DNSServerMode v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new DNSServerMode(name);
      }

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         dhcp, is_static, _UNKNOWN
      }

      public Values getEnumValue() {
         for (Values v : Values.values()) {
            if (v.name().equals(name())) {
               return v;
            }
         }
         return Values._UNKNOWN;
      }
   }

   public static class DNSServerConfig implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private DNSServerMode mode;
      private List<String> servers;

      public DNSServerMode getMode() {
         return mode;
      }

      public void setMode(DNSServerMode mode) {
         this.mode = mode;
      }

      public List<String> getServers() {
         return servers;
      }

      public void setServers(List<String> servers) {
         this.servers = servers;
      }
   }
}
