// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface EventHistoryCollector extends ManagedObject {
   Event[] readNext(int maxCount);
   void remove();
}
