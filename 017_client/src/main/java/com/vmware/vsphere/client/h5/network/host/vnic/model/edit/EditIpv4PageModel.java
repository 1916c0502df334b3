/*
 * IPv4 page state for editing a VMkernel adapter, with address values kept as strings, plus flags
 * for IPv6 enablement and whether the gateway can be, or has been, overridden.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class EditIpv4PageModel {

   public String ipSettingsOption;

   public String ipAddress;

   public String subnetMask;

   public String defaultGateway;

   public boolean ipv6Enabled;

   public String[] dnsServers;

   public boolean isGatewayFeatureSupported;

   public boolean isGatewayOverriden;
}
