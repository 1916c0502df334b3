/*
 * Carries a host's list of network stack items plus host-wide flags for multiple-stack support and
 * IPv6.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostNetStackData {
   public NetStackItem[] netStackItems;
   public boolean multipleNetworkStackInstanceSupported;
   public boolean ipv6Enabled;
}
