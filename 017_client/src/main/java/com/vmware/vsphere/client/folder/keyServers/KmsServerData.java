/*
 * One KMS server entry: name, address, port and an updated flag.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmsServerData {
   public String name;
   public String address;
   public int port;
   public boolean isUpdated;
}
