// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.sms.provider.VasaProviderSpec;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainerResult;
import com.vmware.vim.binding.sms.storage.StorageContainerSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface StorageManager extends ManagedObject {
   void queryProvider(Future<ManagedObjectReference[]> future);
   void queryArray(String[] providerId, Future<StorageArray[]> future);
   void queryStorageContainer(StorageContainerSpec storageContainerSpec, Future<StorageContainerResult> future);
   void registerProvider(VasaProviderSpec providerSpec, Future<ManagedObjectReference> future);
   void unregisterProvider(String providerId, Future<ManagedObjectReference> future);
   void resyncVsanProviders(ResyncSpec resyncSpec, Future<ManagedObjectReference> future);
}
