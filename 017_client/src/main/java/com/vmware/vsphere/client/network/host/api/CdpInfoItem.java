/*
 * Holds CDP data for one physical adapter as plain strings, with capability flags in a nested
 * DeviceCapabilitiesItem; HostPnicDetailsItem carries it in its cdpInfo field.
 */
package com.vmware.vsphere.client.network.host.api;

public class CdpInfoItem {
   /**
    * Numeric-looking fields such as ttl, mtu and vlan are Strings too, so values arrive already
    * formatted, and each is null until set.
    */
   public String version;
   public String timeout;
   public String ttl;
   public String samples;
   public String devId;
   public String address;
   public String portId;
   public String softwareVersion;
   public String hardwarePlatform;
   public String ipPrefix;
   public String ipPrefixLen;
   public String vlan;
   public String fullDuplex;
   public String mtu;
   public String systemName;
   public String systemOID;
   public String mgmtAddr;
   public String location;
   public DeviceCapabilitiesItem deviceCapabilities;
}
