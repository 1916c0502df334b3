// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public boolean dhcp;
   public String ipAddress;
   public String subnetMask;
   public IpConfig.IpV6AddressConfiguration ipV6Config;

   public boolean getDhcp() {
      return dhcp;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public String getSubnetMask() {
      return subnetMask;
   }

   public static class IpV6Address extends DataObject {
      private static final long serialVersionUID = 1L;

      public String ipAddress;
      public int prefixLength;
      public String origin;

      public String getIpAddress() {
         return ipAddress;
      }
   }

   /**
    * This stub lacks the other constant that the public vSphere IPv6 address configuration enum
    * also defines.
    */
   public enum IpV6AddressConfigType {
      dhcp, linklayer, manual, random;
   }

   public static class IpV6AddressConfiguration extends DataObject {
      private static final long serialVersionUID = 1L;

      public IpConfig.IpV6Address[] ipV6Address;
      public Boolean autoConfigurationEnabled;
      public Boolean dhcpV6Enabled;

      public IpConfig.IpV6Address[] getIpV6Address() {
         return ipV6Address;
      }
   }
}
