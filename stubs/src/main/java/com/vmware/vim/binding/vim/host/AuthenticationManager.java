// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface AuthenticationManager extends ManagedObject {
   ManagedObjectReference[] getSupportedStore();
}
