/*
 * Reduced single-direction entry that FirewallData builds: service name, IP list and port strings.
 */
package com.vmware.vsphere.client.h5.host.model;

public class FirewallConnectionData {
   public String serviceName;
   public String ipList;
   public FirewallConnPorts directionInfo;
}
