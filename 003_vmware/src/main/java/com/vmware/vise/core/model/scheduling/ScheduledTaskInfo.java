package com.vmware.vise.core.model.scheduling;

import com.vmware.vise.core.model.scheduler.Scheduler;

import java.util.Date;

/**
 * A scheduled task as the client shows it.
 */
public class ScheduledTaskInfo {
   public String name;
   public String description;
   public boolean enabled;
   public String notification;
   public Date nextRunTime;
   public ScheduledTaskExecutionInfo lastRunInfo;
   public Object scheduledTask;
   public String lastModifiedUser;
   public Date lastModifiedTime;
   public Scheduler recurrence;
   /** The specs of the operations the task runs. */
   public Object[] spec;
   /** The objects the task runs on. */
   public Object[] object;
}
