package com.vmware.vsphere.client.vcaddons.model;

/**
 * Where the syslog collector keeps the log of one host, and its size as the collector reports it.
 */
public class HostLogInfo {
   public String hostAddress;
   public String logLocation;
   public String logSize;
}
