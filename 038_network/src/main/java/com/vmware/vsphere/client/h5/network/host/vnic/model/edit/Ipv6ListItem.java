/*
 * One static IPv6 entry; its prefix length is kept as a string, not parsed.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

public class Ipv6ListItem {
   public String address;
   public String prefixLength;
}
