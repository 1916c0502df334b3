/*
 * Data object for a host virtual network adapter's details: device and labels, VLAN and network
 * stack with show flags, enabled services, IP settings and port policy, grouped into nested static
 * classes. Only IpProperties has behavior, copying gateways from a route config. Flags default to
 * false and the three top-level strings to empty, while the nested sections stay null until
 * assigned.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class HostNetworkDetailsData {

   /**
    * Each address family has a has-settings flag that starts false, separate from its address
    * fields.
    */
   @Dto
   public static class IpProperties {
      public boolean hasIpv4Settings            = false;

      public boolean ipv4DhcpEnabled            = false;

      public String  ipv4Address;

      public String  subnetMask;

      public String  ipv4DefaultGateway;

      public String[] dnsServers;

      public boolean hasIpv6Settings            = false;

      public boolean ipv6DhcpEnabled            = false;

      public boolean ipv6AutoConfigEnabled      = false;

      public String[] formattedIpv6Addresses;

      public String  ipv6DefaultGateway;

      /**
       * Starts false independently of whether dnsServers is filled.
       */
      public boolean shouldShowDnsServers       = false;

      /**
       * Sets the IPv4 and IPv6 default gateways from the route config, if any.
       * @param ipRouteConfig the route config, may be null
       */
      public void initDefaultGateways(IpRouteConfig ipRouteConfig) {
         // A null route config leaves both gateways as they were instead of clearing them.
         if (ipRouteConfig != null) {
            ipv4DefaultGateway = ipRouteConfig.defaultGateway;
            ipv6DefaultGateway = ipRouteConfig.ipV6DefaultGateway;
         }
      }
   }

   @Dto
   public static class EnabledServices {
      public boolean isVmotionEnabled                 = false;

      public boolean isFtEnabled                      = false;

      public boolean isProvisioningNfcTrafficEnabled  = false;

      public boolean isManagementTrafficEnabled       = false;

      public boolean isVrTrafficEnabled               = false;

      public boolean isVrNfcTrafficEnabled            = false;

      public boolean isVsanEnabled                    = false;

      public boolean isVsanWitnessTrafficEnabled      = false;
   }

   /**
    * Sections and the boxed flags stay null until set, so null can mean unset rather than false.
    */
   @Dto
   public static class PortPolicy {
      public Security      security;
      public TrafficShaping trafficShaping;
      public TrafficShaping inTrafficShaping;
      public TrafficShaping outTrafficShaping;
      public Vlan          vlan;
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

      /**
       * Rates and burst size are carried as summary strings, not numbers.
       */
      @Dto
      public static class TrafficShaping {
         public Boolean enabled;
         public String averageBandwidthSummary;
         public String peakBandwidthSummary;
         public String burstSizeSummary;
      }

      @Dto
      public static class Vlan {
         public String type;
         public String value;
      }

      @Dto
      public static class TeamingAndFailover {
         public String loadBalancing;
         public boolean failureDetection;
         public boolean notifySwitches;
         public boolean failback;
         /**
          * Adapter lists start empty and mutable, so names can be added without a null check.
          */
         public List<String> activeAdapters = new ArrayList<String>();
         public List<String> standByAdapters = new ArrayList<String>();
         public List<String> unusedAdapters = new ArrayList<String>();
      }

      @Dto
      public static class Lacp {
         public String mode;
         public Boolean enable;
      }
   }

   public String device                               = "";

   public String networkLabel                         = "";

   public String pinnedPnic                           = "";

   /**
    * Needed because vlanId is a primitive int that reads 0 when unset, so the value alone cannot
    * signal absence.
    */
   public boolean showVlanId                          = false;

   public int vlanId;

   /**
    * Pairs with networkStack, which stays null until assigned.
    */
   public boolean showNetworkStack                    = false;

   public String networkStack;

   public EnabledServices enabledServices;

   public String mac;

   public boolean dvPortgroup;

   /**
    * Boxed so an unknown MTU stays null instead of reading as 0.
    */
   public Integer mtu;

   public IpProperties ipProperties;

   public PortPolicy portPolicy;
}
