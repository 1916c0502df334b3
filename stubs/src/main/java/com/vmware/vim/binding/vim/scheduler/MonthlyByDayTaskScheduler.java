// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class MonthlyByDayTaskScheduler extends DailyTaskScheduler {
   public int day;
}
