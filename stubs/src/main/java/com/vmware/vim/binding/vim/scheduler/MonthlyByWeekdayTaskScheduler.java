// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class MonthlyByWeekdayTaskScheduler {
   public static class DayOfWeek {
   }
   public static class WeekOfMonth {
   }
}
