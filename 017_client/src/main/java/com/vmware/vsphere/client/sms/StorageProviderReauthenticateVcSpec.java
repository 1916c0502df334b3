/*
 * Holds a storage provider reference with the username and password for reauthentication, as plain
 * strings.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderReauthenticateVcSpec {
  public ManagedObjectReference vasaStorageProvider;
  public String username;
  public String password;
}
