/*
 * Request data with a cluster's client certificate and its KmipCertificateType.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipUpdateClientCertificateSpec {
   public String clusterName;
   public String certificate;
   public KmipCertificateType type;
}
