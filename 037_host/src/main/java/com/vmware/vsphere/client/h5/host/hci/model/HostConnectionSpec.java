/*
 * Holds the hostname, credentials, port and SSL thumbprint for connecting one host.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

public class HostConnectionSpec {
   public String hostname;
   public String username;
   public String password;
   public int port;
   public String sslThumbprint;
}
