// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.DataObject;

public class StorageContainerResult extends DataObject {
   public StorageContainer[] storageContainer;
   public ProviderInfo[] providerInfo;
}
