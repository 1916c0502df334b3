/*
 * Request data carrying a server certificate string for a named cluster.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipUpdateServerCertificateSpec {
   public String clusterName;
   public String certificate;
}
