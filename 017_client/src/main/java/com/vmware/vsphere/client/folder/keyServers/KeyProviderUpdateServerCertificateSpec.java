/*
 * Request data carrying certificate strings to apply to one key provider.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KeyProviderUpdateServerCertificateSpec {
   public String keyProviderId;
   public String[] certificates;
}
