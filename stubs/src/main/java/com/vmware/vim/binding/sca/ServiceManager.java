// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceManager extends ManagedObject {
}
