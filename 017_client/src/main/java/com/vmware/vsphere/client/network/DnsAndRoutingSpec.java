/*
 * Groups a network config, a DNS spec and a routing spec.
 */
package com.vmware.vsphere.client.network;

public class DnsAndRoutingSpec {
   public NetworkConfigSpec networkConfigSpec;
   public DnsSpec dnsSpec;
   public RoutingSpec routingSpec;
}
