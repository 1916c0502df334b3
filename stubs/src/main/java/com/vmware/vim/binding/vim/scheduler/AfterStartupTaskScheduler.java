// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class AfterStartupTaskScheduler extends TaskScheduler {
   public int minute;
}
