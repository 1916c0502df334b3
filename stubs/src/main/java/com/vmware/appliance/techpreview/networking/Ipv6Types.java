// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * The address, config and read-only structures here are plain beans with no equals, hashCode,
 * toString or validate of their own. Two addresses or configs with the same fields are therefore
 * not equal, for example when they are compared or looked up in a collection. Nothing checks that
 * a required field such as the interface name is set, unlike the generated vAPI structures, which
 * compare their field values and can validate themselves.
 */
public class Ipv6Types {

   public static final class IPv6AddressOrigin extends ApiEnumeration<IPv6AddressOrigin> {
      private static final long serialVersionUID = 1L;

      public static final IPv6AddressOrigin dhcp = new IPv6AddressOrigin("dhcp");
      public static final IPv6AddressOrigin random = new IPv6AddressOrigin("random");
      public static final IPv6AddressOrigin manual = new IPv6AddressOrigin("manual");
      public static final IPv6AddressOrigin linklayer = new IPv6AddressOrigin("linklayer");
      public static final IPv6AddressOrigin other = new IPv6AddressOrigin("other");

      private static final IPv6AddressOrigin[] VALUES = { dhcp, random, manual, linklayer, other };

      private IPv6AddressOrigin(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IPv6AddressOrigin valueOf(String name) {
         for (IPv6AddressOrigin v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IPv6AddressOrigin(name);
      }

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         dhcp, random, manual, linklayer, other, _UNKNOWN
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

   public static final class IPv6AddressStatus extends ApiEnumeration<IPv6AddressStatus> {
      private static final long serialVersionUID = 1L;

      public static final IPv6AddressStatus tentative = new IPv6AddressStatus("tentative");
      public static final IPv6AddressStatus inaccessible = new IPv6AddressStatus("inaccessible");
      public static final IPv6AddressStatus invalid = new IPv6AddressStatus("invalid");
      public static final IPv6AddressStatus duplicate = new IPv6AddressStatus("duplicate");
      public static final IPv6AddressStatus optimistic = new IPv6AddressStatus("optimistic");
      public static final IPv6AddressStatus preferred = new IPv6AddressStatus("preferred");
      public static final IPv6AddressStatus deprecated = new IPv6AddressStatus("deprecated");

      private static final IPv6AddressStatus[] VALUES = { tentative, inaccessible, invalid, duplicate, optimistic, preferred, deprecated };

      private IPv6AddressStatus(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IPv6AddressStatus valueOf(String name) {
         for (IPv6AddressStatus v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IPv6AddressStatus(name);
      }

      /** The Java enum of the known values; _UNKNOWN for any other. */
      public enum Values {
         tentative, inaccessible, invalid, duplicate, optimistic, preferred, deprecated, _UNKNOWN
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

   public static class IPv6Address implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String address;
      private long prefix;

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
   }

   public static class IPv6AddressReadOnly implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String address;
      private long prefix;
      private IPv6AddressOrigin origin;
      private IPv6AddressStatus status;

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

      public IPv6AddressOrigin getOrigin() {
         return origin;
      }

      public void setOrigin(IPv6AddressOrigin origin) {
         this.origin = origin;
      }

      public IPv6AddressStatus getStatus() {
         return status;
      }

      public void setStatus(IPv6AddressStatus status) {
         this.status = status;
      }
   }

   public static class IPv6Config implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String interfaceName;
      private Boolean dhcp;
      private Boolean autoconf;
      private List<IPv6Address> addresses;
      private String defaultGateway;

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }

      public Boolean getDhcp() {
         return dhcp;
      }

      public void setDhcp(Boolean dhcp) {
         this.dhcp = dhcp;
      }

      public Boolean getAutoconf() {
         return autoconf;
      }

      public void setAutoconf(Boolean autoconf) {
         this.autoconf = autoconf;
      }

      public List<IPv6Address> getAddresses() {
         return addresses;
      }

      public void setAddresses(List<IPv6Address> addresses) {
         this.addresses = addresses;
      }

      public String getDefaultGateway() {
         return defaultGateway;
      }

      public void setDefaultGateway(String defaultGateway) {
         this.defaultGateway = defaultGateway;
      }
   }

   public static class IPv6ConfigReadOnly implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String interfaceName;
      private Boolean dhcp;
      private Boolean autoconf;
      private List<IPv6AddressReadOnly> addresses;
      private String defaultGateway;
      private Boolean updateable;

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }

      public Boolean getDhcp() {
         return dhcp;
      }

      public void setDhcp(Boolean dhcp) {
         this.dhcp = dhcp;
      }

      public Boolean getAutoconf() {
         return autoconf;
      }

      public void setAutoconf(Boolean autoconf) {
         this.autoconf = autoconf;
      }

      public List<IPv6AddressReadOnly> getAddresses() {
         return addresses;
      }

      public void setAddresses(List<IPv6AddressReadOnly> addresses) {
         this.addresses = addresses;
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
