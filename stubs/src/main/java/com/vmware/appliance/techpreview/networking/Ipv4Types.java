// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * The IPv4 settings structures here are plain beans with no equals, hashCode, toString or validate
 * of their own. Two objects with the same fields are therefore not equal, and no required field is
 * checked, unlike the generated vAPI structures, which compare their field values and can validate
 * themselves.
 */
public class Ipv4Types {

   public static final class IPv4Mode extends ApiEnumeration<IPv4Mode> {
      private static final long serialVersionUID = 1L;

      public static final IPv4Mode dhcp = new IPv4Mode("dhcp");
      public static final IPv4Mode is_static = new IPv4Mode("is_static");
      public static final IPv4Mode unconfigured = new IPv4Mode("unconfigured");

      private static final IPv4Mode[] VALUES = { dhcp, is_static, unconfigured };

      private IPv4Mode(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IPv4Mode valueOf(String name) {
         for (IPv4Mode v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IPv4Mode(name);
      }

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         dhcp, is_static, unconfigured, _UNKNOWN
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

   public static class IPv4Config implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String interfaceName;
      private IPv4Mode mode;
      private String address;
      private long prefix;
      private String defaultGateway;

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }

      public IPv4Mode getMode() {
         return mode;
      }

      public void setMode(IPv4Mode mode) {
         this.mode = mode;
      }

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public long getPrefix() {
         return prefix;
      }

      public void setPrefix(long prefix) {
         this.prefix = prefix;
      }

      public String getDefaultGateway() {
         return defaultGateway;
      }

      public void setDefaultGateway(String defaultGateway) {
         this.defaultGateway = defaultGateway;
      }
   }

   public static class IPv4ConfigReadOnly implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String interfaceName;
      private IPv4Mode mode;
      private String address;
      private long prefix;
      private String defaultGateway;
      private Boolean updateable;

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }

      public IPv4Mode getMode() {
         return mode;
      }

      public void setMode(IPv4Mode mode) {
         this.mode = mode;
      }

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public long getPrefix() {
         return prefix;
      }

      public void setPrefix(long prefix) {
         this.prefix = prefix;
      }

      public String getDefaultGateway() {
         return defaultGateway;
      }

      public void setDefaultGateway(String defaultGateway) {
         this.defaultGateway = defaultGateway;
      }

      public Boolean getUpdateable() {
         return updateable;
      }

      public void setUpdateable(Boolean updateable) {
         this.updateable = updateable;
      }
   }
}
