/*
 * Groups host-level routing data: IPv4 and IPv6 gateways, DNS addresses, host IPv6 addresses by
 * key, and gateway-feature support.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import java.util.Map;
import java.util.Set;

public class HostVnicIpRoutingInfo {
   public String ipv4DefaultGateway;
   public String ipv6DefaultGateway;
   public String[] dnsAddresses;
   public Map<String, Set<String>> hostIpv6Addresses;
   public boolean isGatewayFeatureSupported;
}
