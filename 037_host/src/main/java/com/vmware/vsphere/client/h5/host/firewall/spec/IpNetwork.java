package com.vmware.vsphere.client.h5.host.firewall.spec;

/**
 * Class representing an ip network, details such as network ip
 * and prefix length of that network.
 */
public class IpNetwork {
   /** Network address */
   public String network;
   /** Network prefix */
   public int prefixLength;
}
