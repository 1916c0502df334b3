/*
 * Update request: every create field plus the names of KMS servers to delete.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KeyProviderUpdateSpec extends KeyProviderCreateSpec {
   public String[] deletedKmsNames;
}
