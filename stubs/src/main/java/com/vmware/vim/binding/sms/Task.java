// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {
}
