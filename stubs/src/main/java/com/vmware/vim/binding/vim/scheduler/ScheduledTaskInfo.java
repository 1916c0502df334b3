// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public class ScheduledTaskInfo extends ScheduledTaskSpec {
   public ManagedObjectReference entity;
   public ManagedObjectReference scheduledTask;
   public String lastModifiedUser;
   public Calendar lastModifiedTime;
   public Calendar nextRunTime;
   public Calendar prevRunTime;
   public TaskInfo.State state;
   public ManagedObjectReference taskObject;
}
