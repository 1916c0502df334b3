/*
 * Device capability flags shared by CdpInfoItem and LldpInfoItem; each defaults to an empty string
 * rather than null.
 */
package com.vmware.vsphere.client.network.host.api;

public class DeviceCapabilitiesItem {
   public String router = "";
   public String transparentBridge = "";
   public String sourceRouteBridge = "";
   public String networkSwitch = "";
   public String host = "";
   public String igmpEnabled = "";
   public String repeater = "";
}
