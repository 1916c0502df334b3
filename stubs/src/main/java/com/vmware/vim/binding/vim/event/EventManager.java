// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface EventManager extends ManagedObject {
   void postEvent(Event eventToPost, TaskInfo taskInfo);
   ManagedObjectReference createCollector(EventFilterSpec filter);
   void logUserEvent(ManagedObjectReference entity, String msg);
   Event[] queryLastEvent(LastEventFilterSpec filter);
   EventDescription getDescription();
}
