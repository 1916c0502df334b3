/*
 * Holds IPv6 form state: which address sources are on, the static address list, the gateway, and
 * host addresses keyed by a string.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import java.util.Map;
import java.util.Set;

public class EditIpv6PageModel {
   public boolean isGatewayOverridden;
   public boolean dhcpEnabled;
   public boolean autoConfigEnabled;

   public Ipv6ListItem[] staticIpv6Addresses;
   public boolean staticIpEnabled;
   public String defaultGateway;

   public Map<String, Set<String>> hostIpAddresses;
}
