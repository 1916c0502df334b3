// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ScheduledTask extends ManagedObject {
   void reconfigure(ScheduledTaskSpec spec);
   void run();
   void remove();
}
