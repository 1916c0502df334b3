/*
 * Request data naming a server and the cluster it belongs to.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipServerRemovalSpec {
   public String clusterName;
   public String serverName;
}
