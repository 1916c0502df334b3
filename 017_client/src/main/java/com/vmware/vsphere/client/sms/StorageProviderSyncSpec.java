/*
 * Holds the single storage provider reference the sync request targets.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProviderSyncSpec {
  public ManagedObjectReference vasaStorageProvider;
}
