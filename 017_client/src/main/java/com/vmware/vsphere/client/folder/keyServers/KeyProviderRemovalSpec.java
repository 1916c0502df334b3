/*
 * Request data naming, by id, the key provider to remove.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KeyProviderRemovalSpec {
   public String keyProviderId;
}
