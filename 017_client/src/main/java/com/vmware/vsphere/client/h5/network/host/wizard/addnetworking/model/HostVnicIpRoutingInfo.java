package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Map;
import java.util.Set;

/**
 * Model that encapsulates information about host vNIC routing and DNS settings
 */
@Dto
public class HostVnicIpRoutingInfo {

   /**
    * Host-wide default gateways, one per IP family.
    */
   public String ipv4DefaultGateway;
   public String ipv6DefaultGateway;
   public String[] dnsAddresses;
   // Key - Interface name
   // Value - List of associated IPv6 Addresses
   public Map<String, Set<String>> hostIpv6Addresses;
   /**
    * Mirrors the gatewayOnNicSupported capability carried by HostVnicIpRoutingData.
    */
   public boolean isGatewayFeatureSupported;
}
