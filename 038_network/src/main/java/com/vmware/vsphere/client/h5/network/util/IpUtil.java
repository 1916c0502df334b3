package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpConfig.IpV6Address;
import com.vmware.vim.binding.vim.host.IpConfig.IpV6AddressConfigType;
import com.vmware.vim.binding.vim.host.VirtualNic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Util methods to extract/format ip information.
 */
public class IpUtil {
   /**
    * Compared against the upper-cased, trimmed address, so "fe80::1" and " FE80::1" both count as
    * link-local.
    */
   private static final String IPV6_LINK_LOCAL_PREFIX = "FE80";
   private static final int IPV6_LINK_LOCAL_PREFIX_LENGTH = 64;
   private static final String IPV4_LINK_LOCAL_PREFIX = "169.254";
   private static final String IPV4_LINK_LOCAL_MASK = "255.255.0.0";
   private static final int IPV4_MIN_PREFIX_LENGTH = 0;
   private static final int IPV4_MAX_PREFIX_LENGTH = 32;
   private static final String IPV4_OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
   private static final String IPV4_REGEXP = "^" + "(" + IPV4_OCTET + "\\.){3}" + IPV4_OCTET
         + '$';

   /**
    * Verifies whether an IPv6Address object is link-local or not.
    *
    * @return true if and only if the given address is an 128 bit address starting with prefix
    *         "FE80".The prefix length must be 64 bit.
    */
   static public boolean isIpV6LinkLocal(IpV6Address ipV6Address) {
      // A null address object and an address with no ipAddress are both treated as not link-local
      // rather than failing.
      if (ipV6Address == null || ipV6Address.ipAddress == null) {
         return false;
      }
      // indexOf(...) == 0 means "starts with". The prefix length must be exactly 64, so an FE80
      // address with any other prefix length is not counted as link-local.
      return ipV6Address.ipAddress.trim().toUpperCase().indexOf(IPV6_LINK_LOCAL_PREFIX) == 0
            && ipV6Address.prefixLength == IPV6_LINK_LOCAL_PREFIX_LENGTH;
   }

   /**
    * Verifies whether an IPV4 address is a link-local or not.
    *
    * @return true if and only if the given address is an 32 bit address in range : - from
    *         169.254.0.0 to 169.254.255.255; - with subnet mask 255.255.0.0.
    */
   static public boolean isIpV4LinkLocal(String ip, String subnetMask) {
      return ip != null && ip.trim().indexOf(IPV4_LINK_LOCAL_PREFIX) == 0
            && subnetMask.trim().equals(IPV4_LINK_LOCAL_MASK);
   }

   /**
    * Binding adaptation can not do this since ipv6 address can be represented in different formats
    * that are accepted by the vCenter soap.
    *
    * @return string representation, the empty string is returned if ipv6 address is null or its
    *         ipAddress field is null
    */
   static public String ipv6AddressToString(IpV6Address ipV6Address) {
      if (ipV6Address == null || ipV6Address.ipAddress == null) {
         return StringUtils.EMPTY;
      }
      // The address text is used as given, not normalized. For example, "2001:db8::1" with prefix
      // length 64 gives "2001:db8::1/64".
      return ipV6Address.ipAddress + "/" + ipV6Address.prefixLength;
   }

   /**
    * Place the link-local IPv6 addresses at the end of the array.
    */
   private static IpV6Address[] reorderIpv6Addresses(IpV6Address[] ipV6Addresses) {
      // Null input passes through as null so formatIpv6Addresses can return null for it.
      if (ipV6Addresses == null) {
         return null;
      }
      // Stable partition: non-link-local entries keep their relative order at the front, and
      // link-local entries keep theirs at the end. The result always has the same length as the
      // input. Null elements are not link-local, so they stay in the front group.
      IpV6Address[] resultArray = new IpV6Address[ipV6Addresses.length];
      List<IpV6Address> linkLocalIpV6Addresses = new ArrayList<IpV6Address>();
      int addressCount = 0;
      for (IpV6Address ipV6Address : ipV6Addresses) {
         if (isIpV6LinkLocal(ipV6Address)) {
            linkLocalIpV6Addresses.add(ipV6Address);
         } else {
            resultArray[addressCount] = ipV6Address;
            ++addressCount;
         }
      }

      for (IpV6Address linkLocalIpV6Address : linkLocalIpV6Addresses) {
         resultArray[addressCount] = linkLocalIpV6Address;
         ++addressCount;
      }
      return resultArray;
   }

   public static String getLocalizedIPv6AddrConfigType(String ipV6AddrConfigType) {
      if (ipV6AddrConfigType == null) {
         return null;
      }
      // Matches the enum's toString() form. Any other origin, including an unknown one, yields
      // null.
      if (ipV6AddrConfigType.equals(IpV6AddressConfigType.dhcp.toString())) {
         return NetworkStringUtil.getString("IpV6AddressConfigType.ipAddrDhcpTypeFormat");
      } else if (ipV6AddrConfigType.equals(IpV6AddressConfigType.manual.toString())) {
         return NetworkStringUtil.getString("IpV6AddressConfigType.ipAddrStaticTypeFormat");
      } else if (ipV6AddrConfigType.equals(IpV6AddressConfigType.linklayer.toString())) {
         return NetworkStringUtil.getString("IpV6AddressConfigType.ipAddrLinkLayerTypeFormat");
      } else if (ipV6AddrConfigType.equals(IpV6AddressConfigType.random.toString())) {
         return NetworkStringUtil.getString("IpV6AddressConfigType.ipAddrRandomTypeFormat");
      }
      return null;
   }

   /**
    * @return string presentation of the IPv6 addresses in the format "ipV6Address/prefixLength",
    *         combined with the localized config type when known; link-local addresses come last
    */
   public static String[] formatIpv6Addresses(IpV6Address[] ipV6Addresses) {
      // Link-local addresses are moved last before formatting, so they are always listed after all
      // other addresses.
      IpV6Address[] ipV6AddressesSorted = reorderIpv6Addresses(ipV6Addresses);
      if (ipV6AddressesSorted == null) {
         return null;
      }
      String[] result = new String[ipV6AddressesSorted.length];
      for (int i = 0; i < result.length; i++) {
         String localizedIpAddrConfigType =
               getLocalizedIPv6AddrConfigType(ipV6AddressesSorted[i].origin);
         String localizedIpAddress = ipv6AddressToString(ipV6AddressesSorted[i]);
         // When the origin has no localized label, the bare "address/prefix" string is used
         // instead of the combined format.
         if (StringUtils.isNotEmpty(localizedIpAddrConfigType)) {
            result[i] =
                  NetworkStringUtil.getString("IpV6Address.ipAddressTypeFormat", localizedIpAddress,
                        localizedIpAddrConfigType);
         } else {
            result[i] = localizedIpAddress;
         }
      }
      return result;
   }

   /**
    * Returns true if the given IpConfig object contains either manually specificed ipv6 address if
    * automatically configured based on dhcpv6 or prefix annoucement.
    */
   public static boolean hasAnyIpv6Addresses(IpConfig ipConfig) {
      return ipConfig != null && ipConfig.ipV6Config != null
            && !ArrayUtils.isEmpty(ipConfig.ipV6Config.ipV6Address);
   }

   /**
    * Returns true if the given IpConfig object contains IPv4 address.
    */
   public static boolean hasAnyIpv4Settings(IpConfig ipConfig) {
      // DHCP being on counts as having IPv4 settings even when no address is assigned yet.
      return ipConfig != null && (ipConfig.dhcp || StringUtils.isNotEmpty(ipConfig.ipAddress));
   }

   /**
    * Validates input if it is a IPv4 address.
    *
    * @return true, if the input is an IPv4 address; false otherwise, including when the input is
    *         null.
    */
   public static boolean isIpv4Valid(final String ipInput) {
      if (ipInput == null) {
         return false;
      }

      Pattern pattern = Pattern.compile(IPV4_REGEXP);

      Matcher matcher = pattern.matcher(ipInput.trim());

      return matcher.find();
   }

   /**
    * Returns true if the given IpConfig object contains either manually specified ipv6 address, if
    * automatically configured based on dhcpv6 or prefix advertisement.
    */
   public static boolean hasAnyIpv6Settings(IpConfig ipConfig) {
      if (ipConfig == null || ipConfig.ipV6Config == null) {
         return false;
      }

      // A null Boolean flag from the binding is read as false instead of being unboxed.
      boolean isAutoConfigurationEnabled = ipConfig.ipV6Config.autoConfigurationEnabled != null
            ? ipConfig.ipV6Config.autoConfigurationEnabled : false;
      boolean isDhcpV6Enabled = ipConfig.ipV6Config.dhcpV6Enabled != null
            ? ipConfig.ipV6Config.dhcpV6Enabled : false;

      return isAutoConfigurationEnabled || isDhcpV6Enabled
            || hasManuallyConfiguredIpv6Address(ipConfig.ipV6Config.ipV6Address);
   }

   /**
    * Validates and gets IPv4 subnet mask from prefix length.
    *
    * @return string IPv4 subnet mask
    */
   public static String getIpv4SubnetMask(String ipv4PrefixLength) {
      // A non-numeric or null argument throws NumberFormatException before the range check. Only 0
      // to 32 inclusive is accepted.
      if (Integer.valueOf(ipv4PrefixLength) < IPV4_MIN_PREFIX_LENGTH
            || Integer.valueOf(ipv4PrefixLength) > IPV4_MAX_PREFIX_LENGTH) {
         throw new IllegalArgumentException("Prefix length is not in the expected range");
      }
      int shift = 32 - Integer.parseInt(ipv4PrefixLength);
      int mask = (shift == 32) ? 0 : (-1 << shift);
      String subnetMask = Integer.toString((mask >> 24) & 0xFF, 10) + "."
            + Integer.toString((mask >> 16) & 0xFF, 10) + "."
            + Integer.toString((mask >> 8) & 0xFF, 10) + "."
            + Integer.toString((mask >> 0) & 0xFF, 10);
      return subnetMask;
   }

   /**
    *
    * Extracts an IP address from a virtual nic. Choose the first not empty address from all
    * available ipv4 (including link-local) and ipv6 and ipv6 (including link-local).
    *
    * @param rawVnic ({@link VirtualNic} the vmware SDK client class
    * @return first found IP address, the empty string if could not be found.
    */
   public static String extractIpAddress(VirtualNic rawVnic) {
      String virtualNicIp = StringUtils.EMPTY;
      if (rawVnic != null && rawVnic.spec != null && rawVnic.spec.ip != null) {
         IpConfig ipConfig = rawVnic.spec.ip;
         String rawIp = ipConfig.getIpAddress();
         String rawSubnetMask = ipConfig.getSubnetMask();
         // try to get IPv4 if it is defined and it is not a link,local;
         if (!isIpV4LinkLocal(rawIp, rawSubnetMask) && StringUtils.isNotEmpty(rawIp)) {
            return rawIp;
         } else {
            // step1. try to find any non-empty non-link-local IPv6 (has to be before checking
            // 169 ipv4)
            IpV6Address[] ipV6Addresses = ipConfig.ipV6Config != null
                  ? ipConfig.ipV6Config.getIpV6Address() : new IpV6Address[0];
            if (ipV6Addresses != null) {
               for (IpV6Address address : ipV6Addresses) {
                  if (StringUtils.isNotEmpty(address.getIpAddress()) && !isIpV6LinkLocal(address)) {
                     return address.getIpAddress();
                  }
               }
            }
            // step 2; if non-empty rawIp go for it; (169 addr)
            if (StringUtils.isNotEmpty(rawIp)) {
               return rawIp;
            }
            // step 3 take any IPv6 ; (fe80 has to be before '::')
            if (ipV6Addresses != null) {
               for (IpV6Address address : ipV6Addresses) {
                  if (StringUtils.isNotEmpty(address.getIpAddress())) {
                     return address.getIpAddress();
                  }
               }
            }
            // no address
            return virtualNicIp;
         }
      } else {
         return virtualNicIp;
      }
   }

   /**
    * Return true if the given IP addresses contain at least one manually specificed ipv6 address
    * origin="manual"
    */
   private static boolean hasManuallyConfiguredIpv6Address(IpV6Address[] ipV6Addresses) {
      if (ArrayUtils.isEmpty(ipV6Addresses)) {
         return false;
      }
      for (IpV6Address ipV6Address : ipV6Addresses) {
         // Matches origin against the enum name(), so only exactly "manual" counts.
         if (ipV6Address != null && ipV6Address.origin != null
               && ipV6Address.origin.equals(IpV6AddressConfigType.manual.name())) {
            return true;
         }
      }
      return false;
   }
}
