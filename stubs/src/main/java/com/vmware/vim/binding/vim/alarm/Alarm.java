// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Alarm extends ManagedObject {
}
