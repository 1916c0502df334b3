package com.vmware.vise.core.model.scheduler;

/**
 * Runs every interval weeks on the chosen days, at the given hour and minute.
 */
public class WeeklyScheduler extends Scheduler {
   public int interval;
   public int hour;
   public int minute;
   public boolean monday;
   public boolean tuesday;
   public boolean wednesday;
   public boolean thursday;
   public boolean friday;
   public boolean saturday;
   public boolean sunday;
}
