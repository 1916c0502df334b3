// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.scheduler;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class TaskScheduler extends DataObject {
   public Calendar activeTime;
   public Calendar expireTime;
}
