// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import java.util.Calendar;

public class OnceTaskScheduler extends TaskScheduler {
   public Calendar runAt;
}
