/*
 * Carries one direction's TCP and UDP port strings, which FirewallData copies from
 * FirewallConnectionDirectionInfo.
 */
package com.vmware.vsphere.client.h5.host.model;

public class FirewallConnPorts {
   public String tcpPorts;
   public String udpPorts;
}
