/*
 * Gathers a storage container with its capacity, provider infos, host references, vVol datastore
 * info and storage arrays as plain public fields.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageContainerInfo {
  public StorageContainer storageContainer;
  /**
   * A primitive long, so it reads 0 rather than null when never set.
   */
  public long capacity;
  public ProviderInfo[] providerInfo;
  public ManagedObjectReference[] hosts;
  public VvolDatastoreInfo datastoreInfo;
  public StorageArray[] storageArray;
}
