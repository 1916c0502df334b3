package com.vmware.vise.core.model.scheduling;

/**
 * Asks for a mutation to run as a scheduled task instead of at once.
 */
public class ScheduledTaskSpec {
   public String name;
   public String description;
   public boolean enabled;
   /** The e-mail address notified when the task runs. */
   public String notification;
   /** When the task runs: a {@link com.vmware.vise.core.model.scheduler.Scheduler}. */
   public Object recurrence;
   /** The existing scheduled task this spec edits, null for a new one. */
   public Object scheduledTask;
}
