/*
 * Pairs an IPv4 address with the name of an adapter.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

public class HostVnicIpv4SettingsSpec {
   public String ipv4Address;
   public String vnicName;
}
