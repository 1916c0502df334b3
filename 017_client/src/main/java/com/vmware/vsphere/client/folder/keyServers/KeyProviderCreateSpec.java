/*
 * Request data for creating a key provider: its id, management type, KMS server list, proxy
 * settings, credentials and a managed object reference.
 */
package com.vmware.vsphere.client.folder.keyServers;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class KeyProviderCreateSpec {
   public ManagedObjectReference vcReference;
   public String keyProviderId;
   public String managementType;
   public KmsServerData[] kmsServers;
   public String proxyAddress;
   public Integer proxyPort;
   public String username;
   public String password;
   /**
    * Primitive, so it reads false unless the caller sets it.
    */
   public boolean isPasswordChanged;
}
