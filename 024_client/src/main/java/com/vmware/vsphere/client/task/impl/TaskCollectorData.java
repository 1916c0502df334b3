package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A small data holder for the retrieval of tasks per vCenter server
 */
public class TaskCollectorData {
   /**
    * These are plain public fields with no checks; each stays null until the caller assigns it.
    */
   public String vcName;
   public ManagedObjectReference moRef;
   public TaskHistoryCollector collector;
   public TaskManager taskManager;
}
