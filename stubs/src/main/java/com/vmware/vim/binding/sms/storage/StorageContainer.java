// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.vmodl.DataObject;

public class StorageContainer extends DataObject {
   public String uuid;
   public String name;
   public long maxVvolSizeInMB;
   public String[] providerId;
   public String[] arrayId;
}
