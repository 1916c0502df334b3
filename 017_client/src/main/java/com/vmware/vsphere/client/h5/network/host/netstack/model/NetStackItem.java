/*
 * Summarizes one network stack for a list: its name and key, a system-stack flag, the virtual NIC
 * count, gateways and DNS servers.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetStackItem {
   public String name;
   public String key;
   public boolean isSystemStack;
   public int virtualNicCount;
   public String ipv4GatewayAddress;
   public String ipv6GatewayAddress;
   public String preferredDnsServer;
   public String alternateDnsServer;
}
