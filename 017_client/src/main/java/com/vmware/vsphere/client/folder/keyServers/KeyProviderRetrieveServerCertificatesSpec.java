/*
 * Request data pairing a key provider id with the servers whose certificates to fetch.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KeyProviderRetrieveServerCertificatesSpec {
   public String keyProviderId;
   public com.vmware.vim.binding.vim.encryption.KmipServerInfo[] serversInfo;
}
