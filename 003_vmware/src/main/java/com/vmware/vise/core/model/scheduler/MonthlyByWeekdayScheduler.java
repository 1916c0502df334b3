package com.vmware.vise.core.model.scheduler;

/**
 * Runs every interval months on the given weekday of the given week, at the given
 * hour and minute.
 */
public class MonthlyByWeekdayScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
   public WeekOfMonth offset;
   public DayOfWeek weekday;
}
