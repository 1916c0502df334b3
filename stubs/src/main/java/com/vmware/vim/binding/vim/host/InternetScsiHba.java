// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vmodl.DataObject;

public class InternetScsiHba extends HostBusAdapter {
   private static final long serialVersionUID = 1L;

   public boolean isSoftwareBased;
   public Boolean canBeDisabled;
   public InternetScsiHba.NetworkBindingSupportType networkBindingSupport;
   public InternetScsiHba.DiscoveryProperties discoveryProperties;
   public InternetScsiHba.AuthenticationProperties authenticationProperties;
   public InternetScsiHba.DigestCapabilities digestCapabilities;
   public InternetScsiHba.DigestProperties digestProperties;
   public InternetScsiHba.IPCapabilities ipCapabilities;
   public InternetScsiHba.IPProperties ipProperties;
   public OptionDef[] supportedAdvancedOptions;
   public InternetScsiHba.ParamValue[] advancedOptions;
   public String iScsiName;
   public String iScsiAlias;
   public InternetScsiHba.StaticTarget[] configuredStaticTarget;
   public Integer currentSpeedMb;
   public Integer maxSpeedMb;

   public OptionDef[] getSupportedAdvancedOptions() {
      return supportedAdvancedOptions;
   }

   public static class AuthenticationProperties extends DataObject {
      private static final long serialVersionUID = 1L;

      public String chapAuthenticationType;
      public String mutualChapAuthenticationType;
      public Boolean chapInherited;
   }

   public static class DigestCapabilities extends DataObject {
      private static final long serialVersionUID = 1L;

      public Boolean headerDigestSettable;
      public Boolean dataDigestSettable;
      public Boolean targetHeaderDigestSettable;
      public Boolean targetDataDigestSettable;
   }

   public static class DigestProperties extends DataObject {
      private static final long serialVersionUID = 1L;

      public String headerDigestType;
      public Boolean headerDigestInherited;
      public String dataDigestType;
      public Boolean dataDigestInherited;
   }

   public static class DiscoveryProperties extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean iSnsDiscoveryEnabled;
      public boolean slpDiscoveryEnabled;
      public boolean staticTargetDiscoveryEnabled;
      public boolean sendTargetsDiscoveryEnabled;
   }

   public static class IPCapabilities extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean addressSettable;
      public boolean ipv6Supported;
      public boolean primaryDnsServerAddressSettable;
      public boolean alternateDnsServerAddressSettable;
      public Boolean arpRedirectSettable;
      public Boolean mtuSettable;
   }

   public static class IPProperties extends DataObject {
      private static final long serialVersionUID = 1L;

      public String mac;
      public String address;
      public boolean dhcpConfigurationEnabled;
      public String subnetMask;
      public String defaultGateway;
      public String primaryDnsServerAddress;
      public String alternateDnsServerAddress;
      public Boolean ipv4Enabled;
      public Boolean ipv6Enabled;
      public InternetScsiHba.IPv6Properties ipv6properties;
      public Boolean arpRedirectEnabled;
      public Boolean jumboFramesEnabled;
      public Integer mtu;
   }

   public static class IPv6Properties extends DataObject {
      private static final long serialVersionUID = 1L;

      public String ipv6DefaultGateway;
      public InternetScsiHba.IscsiIpv6Address[] iscsiIpv6Address;
   }

   public static class IscsiIpv6Address extends DataObject {
      private static final long serialVersionUID = 1L;

      public String address;
      public int prefixLength;
      public String origin;

      /**
       * This stub offers only DHCP, AutoConfigured and Static, while the public vSphere enum for
       * iSCSI IPv6 address origin also has Other.
       */
      public enum AddressConfigurationType {
         DHCP, AutoConfigured, Static;
      }
   }

   /**
    * This stub's enum has no constants at all, unlike the public vSphere enum, which defines
    * notsupported, optional and required.
    */
   public enum NetworkBindingSupportType {
      ;
   }

   public static class ParamValue extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public Object value;
      public Boolean isInherited;

      public ParamValue() {
      }

      public ParamValue(String key, Object value, Boolean isInherited) {
         this.key = key;
         this.value = value;
         this.isInherited = isInherited;
      }
   }

   public static class SendTarget extends DataObject {
      private static final long serialVersionUID = 1L;

      public String address;
      public Integer port;
      public InternetScsiHba.AuthenticationProperties authenticationProperties;
      public InternetScsiHba.DigestProperties digestProperties;
      public OptionDef[] supportedAdvancedOptions;
      public InternetScsiHba.ParamValue[] advancedOptions;
   }

   public static class StaticTarget extends DataObject {
      private static final long serialVersionUID = 1L;

      public String address;
      public Integer port;
      public String iScsiName;
      public InternetScsiHba.AuthenticationProperties authenticationProperties;
      public InternetScsiHba.DigestProperties digestProperties;
      public OptionDef[] supportedAdvancedOptions;
      public InternetScsiHba.ParamValue[] advancedOptions;
   }

   public static class TargetSet extends DataObject {
      private static final long serialVersionUID = 1L;

      public InternetScsiHba.StaticTarget[] staticTargets;
      public InternetScsiHba.SendTarget[] sendTargets;
   }
}
