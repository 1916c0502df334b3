/*
 * Flattens an iSCSI HBA's IP capabilities and properties into display-ready network settings.
 * getInstance reads the capability flags to mark which IPv4, IPv6 and DNS settings can be edited,
 * and reads the properties for the current values. It appends a localized address-type label to
 * each address and keeps the raw capability and property objects alongside.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.google.common.base.Strings;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.util.StorageStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
* This class encapsulates the network settings for an iSCSI
* storage adapter.
*/
@Dto
public class NetworkSettingsItem {
   /**
    * Returned for an IPv6 entry with no address, and for a missing or unrecognised configuration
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
   public List<String> ipv6Address;
   public String ipv6DefaultGateway;
   public boolean isPreferedDnsSupported;
   public String preferedDns;
   public boolean isAlternateDnsSupported;
   public String alternateDns;
   public InternetScsiHba.IPCapabilities capabilities;
   public InternetScsiHba.IPProperties properties;

   /**
    * Both ipCapabilities and ipProperties of the adapter must be non-null, since they are
    * dereferenced without a check.
    */
   public static NetworkSettingsItem getInstance(InternetScsiHba iHbaAdapter) {
      NetworkSettingsItem result = new NetworkSettingsItem();
      InternetScsiHba.IPCapabilities ipCapabilities = iHbaAdapter.ipCapabilities;
      InternetScsiHba.IPProperties ipProperties = iHbaAdapter.ipProperties;

      // IPv4 support comes from the addressSettable capability, not from a separate IPv4 flag.
      result.isIpv4Supported = ipCapabilities.addressSettable;
      result.isIpv4Enabled = ipProperties.ipv4Enabled;
      // The text is the address, a space, then the DHCP or static label chosen by
      // getIpv4AddressType, e.g. "<address> <static label>".
      result.ipv4Address = String.format("%s %s", ipProperties.address,
            getIpv4AddressType(ipProperties));
      result.ipv4SubnetMask = ipProperties.subnetMask;
      result.ipv4DefaultGateway = ipProperties.defaultGateway;

      result.isIpv6Supported = ipCapabilities.ipv6Supported;
      result.isIpv6Enabled = ipProperties.ipv6Enabled;
      // IPv6 addresses and the IPv6 gateway stay null unless the host reports an IPv6 address
      // array.
      if(ipProperties.ipv6properties != null && ipProperties.ipv6properties.iscsiIpv6Address != null) {
         result.ipv6Address = new ArrayList<>(ipProperties.ipv6properties.iscsiIpv6Address.length);
         for (InternetScsiHba.IscsiIpv6Address address : ipProperties.ipv6properties.iscsiIpv6Address) {
            // Each entry reads "address/prefix type"; a DHCP-configured address with prefix length
            // 64 gives "<address>/64 <DHCP label>".
            result.ipv6Address.add(String.format("%s %s", ipv6AddressToString(address),
                  getIscsiHbaLocalizedIPv6AddrConfigType(address.origin)));
         }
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

   private static String ipv6AddressToString(InternetScsiHba.IscsiIpv6Address ipv6Address) {
      if (ipv6Address == null || ipv6Address.address == null) {
         return TYPE_OTHER;
      }
      return ipv6Address.address + "/" + ipv6Address.prefixLength;
   }

   /**
    * Maps the origin string onto AddressConfigurationType by constant name. A string that names no
    * constant makes valueOf throw IllegalArgumentException, and a constant without a case below
    * leaves TYPE_OTHER.
    */
   public static String getIscsiHbaLocalizedIPv6AddrConfigType(String type) {
      if (Strings.isNullOrEmpty(type)) {
         return TYPE_OTHER;
      }
      InternetScsiHba.IscsiIpv6Address.AddressConfigurationType addressConfigurationType = InternetScsiHba.IscsiIpv6Address.AddressConfigurationType.valueOf(type);

      String addrConfigType = TYPE_OTHER;
      switch (addressConfigurationType) {
      case  DHCP:
         addrConfigType = StorageStringUtil.getString("storage.adapters.properties.ipDnsConfig.ipAddrDhcpTypeFormat");
         break;
      case AutoConfigured:
         addrConfigType = StorageStringUtil.getString("storage.adapters.properties.ipDnsConfig.ipAddrAutoConfiguredFormat");
         break;
      case Static:
         addrConfigType = StorageStringUtil.getString("storage.adapters.properties.ipDnsConfig.ipAddrStaticTypeFormat");
         break;
      default:
         break;
      }
      return addrConfigType;
   }

   private static String getIpv4AddressType(InternetScsiHba.IPProperties ipProperties) {
      // Any address whose DHCP configuration is disabled is labelled static.
      if (ipProperties.dhcpConfigurationEnabled) {
         return StorageStringUtil
               .getString("storage.adapters.properties.ipDnsConfig.ipAddrDhcpTypeFormat");
      }
      return StorageStringUtil
            .getString("storage.adapters.properties.ipDnsConfig.ipAddrStaticTypeFormat");
   }
}
