// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface View extends ManagedObject {
   void destroy();
}
