package com.vmware.vise.core.model.scheduler;

/**
 * Runs every interval months on the given day of the month, at the given hour and minute.
 */
public class MonthlyByDayScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
   public int day;
}
