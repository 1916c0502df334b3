// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

public class RecurrentTaskScheduler extends TaskScheduler {
   public int interval;
}
