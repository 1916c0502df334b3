// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ScheduledTaskManager extends ManagedObject {
   ManagedObjectReference create(ManagedObjectReference obj, ScheduledTaskSpec spec);
   ManagedObjectReference createObjectScheduledTask(ManagedObjectReference obj, ScheduledTaskSpec spec);
}
