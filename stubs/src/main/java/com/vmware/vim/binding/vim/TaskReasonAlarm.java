// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TaskReasonAlarm extends TaskReason {
   public String alarmName;
   public ManagedObjectReference alarm;
   public String entityName;
   public ManagedObjectReference entity;
}
