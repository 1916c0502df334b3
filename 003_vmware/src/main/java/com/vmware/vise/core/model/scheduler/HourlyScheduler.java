package com.vmware.vise.core.model.scheduler;

/**
 * Runs every interval hours at the given minute.
 */
public class HourlyScheduler extends Scheduler {
   public int interval;
   public int minute;
}
