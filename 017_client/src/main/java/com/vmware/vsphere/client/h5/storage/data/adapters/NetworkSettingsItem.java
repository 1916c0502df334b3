/*
 * Builds the network-settings view model for an iSCSI host bus adapter from its IP capabilities
 * and IP properties. getInstance pairs each setting with the capability flag that says whether it
 * can be set, and adds a localized origin label to the IPv4 address and to each IPv6 address. It
 * also keeps both source objects whole. The helpers render IPv6 entries as address/prefix plus a
 * DHCP, auto-configured or static label, and a missing value falls back to the empty TYPE_OTHER.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.google.common.base.Strings;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the model for the iscsi network settings of a host bus adapter.
 */
@Dto
public class NetworkSettingsItem {

   /**
    * Empty fallback text for an absent IPv6 address or for a missing or unlisted configuration
    * type.
    */
   private static final String TYPE_OTHER = "";

   public boolean isIpv4Supported;
   public Boolean isIpv4Enabled;
   public String ipv4Address;
   public String ipv4SubnetMask;
   public String ipv4DefaultGateway;

   public Boolean isIpv6Supported;
   public Boolean isIpv6Enabled;
   /**
    * Holds one formatted entry per IPv6 address, and stays null when the adapter reports no IPv6
    * properties or no address array.
    */
   public List<String> ipv6Address;
   public String ipv6DefaultGateway;

   public boolean isPreferedDnsSupported;
   public String preferedDns;

   public boolean isAlternateDnsSupported;
   public String alternateDns;

   public InternetScsiHba.IPCapabilities capabilities;
   public InternetScsiHba.IPProperties properties;

   /**
    * Requires the adapter's ipCapabilities and ipProperties to be non-null, since both are
    * dereferenced directly.
    */
   public static NetworkSettingsItem getInstance(InternetScsiHba iHbaAdapter) {
      NetworkSettingsItem result = new NetworkSettingsItem();

      InternetScsiHba.IPCapabilities ipCapabilities = iHbaAdapter.ipCapabilities;
      InternetScsiHba.IPProperties ipProperties = iHbaAdapter.ipProperties;

      // IPv4 support comes from whether the address is settable, not from a separate IPv4
      // capability flag.
      result.isIpv4Supported = ipCapabilities.addressSettable;
      result.isIpv4Enabled = ipProperties.ipv4Enabled;
      // Joins the address and its DHCP or static label with one space, so address A with label L
      // gives "A L".
      result.ipv4Address = String.format("%s %s", ipProperties.address,
            getIpv4AddressType(ipProperties));
      result.ipv4SubnetMask = ipProperties.subnetMask;
      result.ipv4DefaultGateway = ipProperties.defaultGateway;

      result.isIpv6Supported = ipCapabilities.ipv6Supported;
      result.isIpv6Enabled = ipProperties.ipv6Enabled;

      if (ipProperties.ipv6properties != null && ipProperties.ipv6properties.iscsiIpv6Address != null) {
         // Sized to the array length because exactly one entry is added per address.
         result.ipv6Address = new ArrayList<String>(ipProperties.ipv6properties.iscsiIpv6Address.length);
         for (InternetScsiHba.IscsiIpv6Address address : ipProperties.ipv6properties.iscsiIpv6Address) {
            result.ipv6Address.add(String.format("%s %s", ipv6AddressToString(address),
                  getIscsiHbaLocalizedIPv6AddrConfigType(address.origin)));
         }
         // The IPv6 gateway is copied only when the address array is present too.
         result.ipv6DefaultGateway = ipProperties.ipv6properties.ipv6DefaultGateway;
      }

      result.isPreferedDnsSupported = ipCapabilities.primaryDnsServerAddressSettable;
      result.preferedDns = ipProperties.primaryDnsServerAddress;

      result.isAlternateDnsSupported = ipCapabilities.alternateDnsServerAddressSettable;
      result.alternateDns = ipProperties.alternateDnsServerAddress;

      result.capabilities = ipCapabilities;
      result.properties = ipProperties;

      return result;
   }

   /**
    * Renders address/prefix, so address A with prefixLength 64 gives "A/64". A null entry or a
    * null address gives the empty string.
    */
   private static String ipv6AddressToString(InternetScsiHba.IscsiIpv6Address ipv6Address) {
      if (ipv6Address == null || ipv6Address.address == null) {
         return TYPE_OTHER;
      }

      return ipv6Address.address + "/" + ipv6Address.prefixLength;
   }

   // Converts the IPv6 address configuration type to its localized form.
   public static String getIscsiHbaLocalizedIPv6AddrConfigType(String type) {
      // Returns early for null or empty input, since valueOf would throw on either.
      if (Strings.isNullOrEmpty(type)) {
         return TYPE_OTHER;
      }

      // valueOf needs the exact constant name and throws IllegalArgumentException for any other
      // string, so the origin must match an enum constant.
      InternetScsiHba.IscsiIpv6Address.AddressConfigurationType parsed =
            InternetScsiHba.IscsiIpv6Address.AddressConfigurationType.valueOf(type);
      switch (parsed) {
      case DHCP:
         return ModulesApiUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrDhcpTypeFormat");
      case AutoConfigured:
         return ModulesApiUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrAutoConfiguredFormat");
      case Static:
         return ModulesApiUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrStaticTypeFormat");
      // Any enum constant not listed above yields the empty string.
      default:
         return TYPE_OTHER;
      }
   }

   /**
    * Picks the label from dhcpConfigurationEnabled alone. The DHCP key is the same one used for
    * IPv6 DHCP origins.
    */
   private static String getIpv4AddressType(InternetScsiHba.IPProperties ipProperties) {
      if (ipProperties.dhcpConfigurationEnabled) {
         return ModulesApiUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrDhcpTypeFormat");
      } else {
         return ModulesApiUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrStaticTypeFormat");
      }
   }
}
