/*
 * Request data naming the cluster to make the default.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipSetDefaultClusterInfoSpec {
   public String clusterName;
}
