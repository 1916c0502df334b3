// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProxyServer extends ManagedObject {
   String getAddress();
}
