/*
 * Request data carrying a certificate and its private key for one cluster.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipUpdateCertificatePrivateKeySpec {
   public String clusterName;
   public String certificate;
   public String privateKey;
}
