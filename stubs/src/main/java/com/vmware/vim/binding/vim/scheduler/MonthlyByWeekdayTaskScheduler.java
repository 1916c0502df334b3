// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class MonthlyByWeekdayTaskScheduler extends DailyTaskScheduler {
   public WeekOfMonth offset;
   public DayOfWeek weekday;
   public enum DayOfWeek {
      sunday, monday, tuesday, wednesday, thursday, friday, saturday;
   }
   public enum WeekOfMonth {
      first, second, third, fourth, last;
   }
}
