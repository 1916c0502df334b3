/*
 * Holds display data for one host network adapter: device and labels, VLAN and network stack,
 * enabled traffic services, MAC, MTU, IP settings and port policy. Nested DTOs group the enabled
 * services, the IPv4 and IPv6 settings and the port policy, which in turn nests security, MAC
 * learning, traffic shaping, VLAN, teaming and LACP parts. PortPolicy is also used by
 * DvPortgroupDetailsData, and its Vlan type by DvPortgroupProperties.
 * IpProperties.initDefaultGateways is the only method; everything else is plain fields.
 */
package com.vmware.vsphere.client.dvpg.api;

import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class to hold the HostNetworkDetailsItem details
 */
@Dto
public class HostNetworkDetailsData {

   /**
    * Every flag starts false, so a fresh instance reports no services enabled until a caller sets
    * the ones found.
    */
   @Dto
   public static class EnabledServices {
      public boolean isVmotionEnabled = false;
      public boolean isFtEnabled = false;
      public boolean isProvisioningNfcTrafficEnabled = false;
      public boolean isManagementTrafficEnabled = false;
      public boolean isVrTrafficEnabled = false;
      public boolean isVrNfcTrafficEnabled = false;
      public boolean isVsanEnabled = false;
      public boolean isVsanWitnessTrafficEnabled = false;
      public boolean isVsphereBackupNfcTrafficEnabled = false;
      public boolean isNvmeTcpTrafficEnabled = false;
      public boolean isNvmeRdmaTrafficEnabled = false;
   }

   public boolean dvPortgroup;

   /**
    * Defaults to an empty string rather than null, like networkLabel and pinnedPnic, so these
    * texts read as blank when never set.
    */
   public String device = "";

   public String networkLabel = "";

   public String pinnedPnic = "";

   // VLANID
   public boolean showVlanId = false;
   public int vlanId;

   // Netstack instance
   public boolean showNetworkStack = false;
   public String networkStack;

   public EnabledServices enabledServices;

   public String mac;

   // MTU
   public Integer mtu;

   public IpProperties ipProperties;

   public PortPolicy portPolicy;

   @Dto
   public static class IpProperties {
      // IPv4 Settings
      public boolean hasIpv4Settings = false;
      public boolean ipv4DhcpEnabled = false;
      public String ipv4Address;
      public String subnetMask;
      public String ipv4DefaultGateway;
      public String[] dnsServers;

      // IPv6 Settings
      public boolean hasIpv6Settings = false;
      public boolean ipv6DhcpEnabled = false;
      public boolean ipv6AutoConfigEnabled = false;
      public String[] formattedIpv6Addresses;
      public String ipv6DefaultGateway;
      public boolean shouldShowDnsServers = false;

      /**
       * Copies both gateways from the route config; a null config leaves the fields as they were,
       * which is null on a fresh instance. Both are taken together, so a config that has only the
       * IPv4 gateway set overwrites the IPv6 one with null.
       */
      public void initDefaultGateways(IpRouteConfig ipRouteConfig) {
         if (ipRouteConfig != null) {
            ipv4DefaultGateway = ipRouteConfig.defaultGateway;
            ipv6DefaultGateway = ipRouteConfig.ipV6DefaultGateway;
         }
      }
   }

   @Dto
   public static class PortPolicy {
      public Security security;
      public MacLearning macLearning;
      public TrafficShaping trafficShaping;

      // applies to uplink ports created on NSX-T DPGs
      public TrafficShaping inTrafficShaping;
      public TrafficShaping outTrafficShaping;

      public Vlan vlan;

      // Valid for NSX-T Standard Portgroups
      public Integer vni;
      public boolean isNsxPortgroup;

      /**
       * Monitoring and blocked are boxed Booleans, so null is possible besides true and false.
       */
      public Boolean monitoring;

      public Boolean blocked;

      public Boolean basicLacpAvailable;
      public TeamingAndFailover teamingAndFailover;
      public Lacp lacp;

      @Dto
      public static class Security {
         public boolean allowPromiscuous;
         public boolean forgedTransmits;
         public boolean macChanges;
      }

      @Dto
      public static class MacLearning {
         public boolean macLearningEnabled;
         public Boolean allowUnicastFlooding;
         public Integer limit;
         public String limitPolicy;
         public Boolean macLearningSupported;
      }

      @Dto
      public static class TrafficShaping {
         /**
          * Enabled may be null; the summary fields are preformatted text, not numbers.
          */
         public Boolean enabled;
         // Bytes(Kb-GB), Kb, MB, GB
         public String averageBandwidthSummary;
         // Bytes(Kb-GB), Kb, MB, GB
         public String peakBandwidthSummary;
         // Kilobyte(kB)-GigaByte(GB)
         public String burstSizeSummary;
      }

      @Dto
      public static class Vlan {
         public String type;
         public String value;
      }

      /**
       * The adapter name lists start as empty ArrayLists rather than null, so a caller can add
       * names without creating the lists first.
       */
      @Dto
      public static class TeamingAndFailover {
         public String loadBalancing;
         public boolean failureDetection;
         public boolean notifySwitches;
         public boolean failback;
         // Network Adapters names list
         public List<String> activeAdapters = new ArrayList<>();
         public List<String> standByAdapters = new ArrayList<>();
         public List<String> unusedAdapters = new ArrayList<>();
      }

      @Dto
      public static class Lacp {
         public String mode;
         public Boolean enable;
      }

   }

}
