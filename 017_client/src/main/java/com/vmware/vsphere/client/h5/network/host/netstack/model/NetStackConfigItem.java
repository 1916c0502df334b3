/*
 * Holds the flattened view of one network stack: identity and role flags, congestion control,
 * connection limits, separate IPv4 and IPv6 route tables, gateways, and the DNS and DHCP settings.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetStackConfigItem {
   public String name;
   public boolean isDefaultNetStack;
   public boolean isSystemNetStack;
   public String congestionControlAlgorithm;
   public Integer maxNumberOfConnections;
   /**
    * Kept apart from the configured maximum so the two can differ, and boxed so either may be
    * null.
    */
   public Integer runtimeMaxNumberOfConnections;
   public NetStackRouteTableEntry[] ipv4RouteTableEntries;
   public NetStackRouteTableEntry[] ipv6RouteTableEntries;

   public boolean isIpv6Enabled;

   public boolean isRuntimeInfoActive;

   public String defaultGateway;
   public String ipV6DefaultGateway;
   public boolean hasVnicWithIpv4Settings;
   public boolean hasVnicWithIpv6Settings;
   public String hostName;
   public String domainName;
   public String searchDomains;
   public String preferredDns;
   public String alternateDns;
   public String[] vnicsWithDhcpEnabled;
   public String selectedVnic;
   public boolean isDhcpEnabled;
}
