/*
 * Holds IPv4 form state: how the address is set, the static address values, DNS servers, and
 * gateway-related flags.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

public class EditIpv4PageModel {
   public IpSettingsOption ipSettingsOption;
   public String ipAddress;
   public String subnetMask;
   public String defaultGateway;
   public String[] dnsServers;
   public boolean ipv6Enabled;
   public boolean isGatewayFeatureSupported;
   public boolean isGatewayOverriden;
}
