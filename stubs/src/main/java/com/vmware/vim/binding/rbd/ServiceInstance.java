// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
   ServiceContent getContent();
   Capabilities getCapabilities();
   ExtensionInfo retrieveExtensionInfo();
}
