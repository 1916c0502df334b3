// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class FaultToleranceMetaSpec extends DynamicData {
   public ManagedObjectReference metaDataDatastore;
}
