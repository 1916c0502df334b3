package com.vmware.vise.core.model.scheduler;

/**
 * Runs every interval days at the given hour and minute.
 */
public class DailyScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
}
