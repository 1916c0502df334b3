/*
 * IPv6 page state for editing a VMkernel adapter: three addressing-mode flags, static address
 * rows, a gateway with its override flag, and host IP addresses grouped into sets under string
 * keys.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Map;
import java.util.Set;

@Dto
public class EditIpv6PageModel {

   public boolean dhcpEnabled;

   public boolean autoConfigEnabled;

   public boolean staticIpEnabled;

   public Ipv6ListItem[] staticIpv6Addresses;

   public Map<String, Set<String>> hostIpAddresses;

   public String defaultGateway;

   public boolean isGatewayOverridden;
}
