package com.vmware.vsphere.client.task;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;

/**
 * Helpers for querying the tasks of a task history collector and for turning vCenter TaskInfo
 * objects into client task data.
 */
public interface TaskSearchHelper extends com.vmware.vise.vim.commons.task.TaskSearchHelper {

   /**
    * @param morTaskHistoryCollector MOR of a task history collector
    * @return {@link QuerySpec} for the recent tasks of the given task history collector
    */
   QuerySpec getRecentTasksQuerySpec(ManagedObjectReference morTaskHistoryCollector);

   /**
    * Creates a new {@link QuerySpec} with a specified {@code QuerySpec},
    * task history collector's MOR and {@code rootToObjStep}
    */
   QuerySpec makeReplacementQuerySpec(QuerySpec originalQuery,
         ManagedObjectReference morTaskHistoryCollector, int rootToObjStep);

   /**
    * Builds a ClientTaskInfo from a vCenter TaskInfo. The second overload also receives a
    * LinkedVcGroupRegistry.
    */
   ClientTaskInfo getClientTaskInfo(TaskInfo vcTaskInfo);
   ClientTaskInfo getClientTaskInfo(TaskInfo vcTaskInfo,
         LinkedVcGroupRegistry linkedVcGroupRegistry);

   /**
    * @param propertyCollectorMor MOR of the proxy obtained from TaskManager System
    * @return The name of the session user
    */
   String getSessionUser(ManagedObjectReference propertyCollectorMor);

   /**
    * During creation of client task user session is not established yet.
    * So we have to look at the task info in order to determine the user name
    * @param taskInfo Task info
    * @return True if the task info belongs to the given user
    */
   boolean taskBelongsToUser(TaskInfo taskInfo, String userName);

   /**
    * @param taskInfo Task info
    * @return The description of the task.
    */
   String getTaskDescription(TaskInfo taskInfo);
   Exception filterPermissionExceptions(Exception exception);
}
