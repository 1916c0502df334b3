package com.vmware.vise.core.model.scheduler;

import java.util.Date;

/**
 * When a scheduled task runs; the subclasses give the recurrence.
 */
public class Scheduler {
   /** The time from which the schedule is active, null for now. */
   public Date activeTime;

   /** The time after which the schedule no longer runs, null for never. */
   public Date expireTime;
}
