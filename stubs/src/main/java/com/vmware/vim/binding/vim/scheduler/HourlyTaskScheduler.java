// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class HourlyTaskScheduler extends TaskScheduler {
   public int interval;
   public int minute;
}
