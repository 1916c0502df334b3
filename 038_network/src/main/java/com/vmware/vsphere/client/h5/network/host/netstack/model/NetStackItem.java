/*
 * Mutable record of one host network stack: key, name, IPv4 and IPv6 gateways, preferred and
 * alternate DNS servers, a system-stack flag and its virtual NIC count.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

/**
 * Data of a host net stack.
 */
public class NetStackItem {

   public String key;
   public String name;
   public String ipv4GatewayAddress;
   public String ipv6GatewayAddress;
   public boolean isSystemStack;
   public String preferredDnsServer;
   public String alternateDnsServer;

   public int virtualNicCount;
}
