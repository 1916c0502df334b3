package com.vmware.vsphere.client.logbundle.helper;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.logbundle.LogBundleDownloadSpec;
import com.vmware.vsphere.client.logbundle.SelectedLogsSpec;
import com.vmware.vsphere.client.task.TaskRegistry;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client task that shows a download of log bundles in the task list: registered running on
 * creation (on the object whose logs are downloaded), then its progress and its final state.
 */
public class DownloadingLogsTask {

   private static final Log _logger = LogFactory.getLog(DownloadingLogsTask.class);

   private static final String DESCRIPTION = "Export log bundles";
   private static final String NAME_PROPERTY = "name";
   private static final int FULL_PROGRESS = 100;

   private final TaskRegistry _taskRegistry;
   private final ClientTaskInfo _taskInfo;

   /**
    * @param fileId the number the client gave the downloaded file
    */
   public DownloadingLogsTask(String clientId, ManagedObjectReference taskTarget, int fileId,
         QueryExecutor queryExecutor, TaskRegistry taskRegistry) {
      _taskRegistry = taskRegistry;
      ClientTaskInfo task = new ClientTaskInfo();
      task.entity = taskTarget;
      task.entityType = taskTarget.getType();
      task.serverGuid = taskTarget.getServerGuid();
      try {
         task.entityName = queryExecutor.getProperty(taskTarget, NAME_PROPERTY);
      } catch (Exception e) {
         _logger.warn("Cannot read the name of " + taskTarget + ": " + e.getMessage());
      }
      if (task.entityName == null) {
         task.entityName = taskTarget.getValue();
      }
      task.description = DESCRIPTION;
      task.details = "File " + fileId + ", client " + clientId;
      task.cancelable = true;
      task.pausable = false;
      task.progress = 0;
      task.state = TaskState.RUNNING;
      task.queueTime = new Date();
      task.startTime = task.queueTime;
      _taskInfo = taskRegistry.addTask(task, TaskState.CANCELED);
   }

   /**
    * @return the object the task is shown on: the vCenter Server of the selected logs, else that
    *       of the first bundle that names one; null when there is none
    */
   public static ManagedObjectReference findTaskTarget(SelectedLogsSpec selectedLogsSpec,
         Collection<LogBundleDownloadSpec> logBundleDownloadSpecs) {
      if (selectedLogsSpec != null) {
         if (selectedLogsSpec.targetObjectReference != null) {
            return selectedLogsSpec.targetObjectReference;
         }
         if (selectedLogsSpec.selectedHosts != null && selectedLogsSpec.selectedHosts.length > 0) {
            return selectedLogsSpec.selectedHosts[0];
         }
      }
      if (logBundleDownloadSpecs != null) {
         for (LogBundleDownloadSpec spec : logBundleDownloadSpecs) {
            if (spec.vcReference != null) {
               return spec.vcReference;
            }
         }
      }
      return null;
   }

   public String getKey() {
      return _taskInfo.key;
   }

   /**
    * @return the task as the registry holds it now
    */
   public ClientTaskInfo getClientTaskInfo() {
      ClientTaskInfo task = _taskRegistry.getTask(_taskInfo.key);
      return task != null ? task : _taskInfo;
   }

   public TaskState getState() {
      return getClientTaskInfo().state;
   }

   /**
    * Adds to the progress (in percent of the whole download; at most 100 in all).
    */
   public synchronized void updateProgress(int percent) {
      ClientTaskInfo task = getClientTaskInfo();
      if (task.state != TaskState.RUNNING || percent <= 0) {
         return;
      }
      task.progress = Math.min(FULL_PROGRESS, task.progress + percent);
      _taskRegistry.updateTask(task);
   }

   /**
    * Ends the task in the state, with the error that ended it (null for none).
    */
   public synchronized void updateState(TaskState state, Exception error) {
      ClientTaskInfo task = getClientTaskInfo();
      task.state = state;
      task.error = error;
      if (state == TaskState.SUCCESS) {
         task.progress = FULL_PROGRESS;
      }
      if (state == TaskState.SUCCESS || state == TaskState.ERROR || state == TaskState.CANCELED) {
         task.completionTime = new Date();
      }
      _taskRegistry.updateTask(task);
   }
}
