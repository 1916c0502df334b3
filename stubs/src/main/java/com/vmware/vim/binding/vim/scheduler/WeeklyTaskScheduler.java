// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class WeeklyTaskScheduler extends DailyTaskScheduler {
   public boolean sunday;
   public boolean monday;
   public boolean tuesday;
   public boolean wednesday;
   public boolean thursday;
   public boolean friday;
   public boolean saturday;
}
