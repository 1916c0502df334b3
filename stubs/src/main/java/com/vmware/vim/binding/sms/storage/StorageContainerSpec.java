// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.vmodl.DataObject;

public class StorageContainerSpec extends DataObject {
   public String[] containerId;
}
