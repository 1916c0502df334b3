/*
 * Request data naming a cluster and one server whose certificate to fetch.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipRetrieveServerCertificateSpec {
   public String clusterName;
   public com.vmware.vim.binding.vim.encryption.KmipServerInfo serverInfo;
}
