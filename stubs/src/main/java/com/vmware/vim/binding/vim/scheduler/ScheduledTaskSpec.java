// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vmodl.DataObject;

public class ScheduledTaskSpec extends DataObject {
   public String name;
   public String description;
   public boolean enabled;
   public TaskScheduler scheduler;
   public MethodAction action;
   public String notification;
}
