package com.vmware.vise.vim.commons.task;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;

/**
 * Turns the tasks of the manager servers into the client's task model.
 */
public interface TaskSearchHelper {
   ClientTaskInfo getClientTaskInfo(TaskInfo vcTaskInfo);
}
