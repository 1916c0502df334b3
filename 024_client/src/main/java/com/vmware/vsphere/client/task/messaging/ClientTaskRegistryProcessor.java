/*
 * Turns the download-logs and upload-to-SR client tasks held in a ClientTaskRegistry into partial
 * updates for a task stream. Each process() call walks the registry in ascending order and
 * compares every matching task with the progress, state and error it saw on earlier calls, kept in
 * _processedClientTasks. Tasks seen for the first time become full items, changed tasks become
 * deltas, and unchanged tasks are skipped. Remembered tasks that no longer appear are then
 * reported as deleted and forgotten, so state carries from one call to the next.
 */
package com.vmware.vsphere.client.task.messaging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vise.vim.commons.messaging.TaskRegistryProcessor;
import com.vmware.vsphere.client.task.TaskIteratorSpec;
import com.vmware.vsphere.client.task.impl.ClientTaskRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes the client tasks held in the client task registry and turns
 * their changes into partial updates.
 */
public class ClientTaskRegistryProcessor implements TaskRegistryProcessor {
   /**
    * Only tasks whose reference type equals this value or UPLOADING_FILE_TO_SR_TASK_TYPE are
    * processed; all other registry entries are ignored.
    */
   private static final String DOWNLOADING_LOGS_CLIENT_TASK_TYPE =
         "DownloadingLogsTask";
   private static final String  CLIENT_TASK_UPDATE_PREFIX = "ClientTaskUpdate:";
   /**
    * Static, so every processor instance shares one sequence; it advances only when debug logging
    * is on and a call produced updates.
    */
   private static long CLIENT_TASK_UPDATE_ID_COUNTER = 0;
   
   private static final String UPLOADING_FILE_TO_SR_TASK_TYPE = "UploadingFileToSr";

   /**
    * Property names attached to each delta item, so a client merges only these fields of an
    * already-known task.
    */
   private static final List<String> DELTA_PROPERTIES = Arrays.asList("state", "progress", "error", "completionTime");

   private static final Log logger = LogFactory.getLog(ClientTaskRegistryProcessor.class);

   private final ClientTaskRegistry _clientTaskRegistry;
   /**
    * Keyed by the task's key string, it holds the last progress, state and error sent for each
    * task and lives across process() calls.
    */
   private final Map<String, TaskDetails> _processedClientTasks;

   public ClientTaskRegistryProcessor(ClientTaskRegistry clientTaskRegistry) {
      _processedClientTasks = new HashMap<String, ClientTaskRegistryProcessor.TaskDetails>();
      _clientTaskRegistry = clientTaskRegistry;
   }

   public PartialUpdate<ClientTaskInfo> process() {
      Iterator<ClientTaskInfo> iterator = _clientTaskRegistry.iterator(new TaskIteratorSpec(null, null,
            TaskIteratorSpec.Direction.ASCENDING));

      PartialUpdate<ClientTaskInfo> changes = PartialUpdate.empty();
      long startTime = 0;
      if (logger.isDebugEnabled()) {
         startTime = System.currentTimeMillis();
      }
      Set<ManagedObjectReference> existingClientTasks = new HashSet<ManagedObjectReference>();
      
      while (iterator.hasNext()) {
         ClientTaskInfo taskInfo = iterator.next();
         // Entries without a ManagedObjectReference cannot be addressed by an update item or a
         // deletion, so they are skipped.
         if (taskInfo.taskRef == null
               || !(taskInfo.taskRef instanceof ManagedObjectReference)) {
            continue;
         }
         ManagedObjectReference task = (ManagedObjectReference) taskInfo.taskRef;
         if (!(DOWNLOADING_LOGS_CLIENT_TASK_TYPE.equals(task.getType()) ||
               UPLOADING_FILE_TO_SR_TASK_TYPE.equals(task.getType()))) {
            // Only process client tasks for this processor
            continue;
         }
         
         // Recorded before the change check, so an unchanged task still counts as present and is
         // not reported as deleted below.
         existingClientTasks.add(task); 

         TaskDetails taskDetails = _processedClientTasks.get(taskInfo.key);

         boolean isUpdate = true;
         if (taskDetails == null) {
            isUpdate = false;
            taskDetails = new TaskDetails(taskInfo.progress, taskInfo.state,
                  taskInfo.error, (ManagedObjectReference) taskInfo.taskRef);
         } else {
            // Progress is compared by value, but state and error are compared with !=, so a
            // different exception object counts as a change even when it is equal. Example:
            // remembered progress 40 and current progress 55 give a delta, and the stored progress
            // becomes 55.
            if (taskDetails.progress != taskInfo.progress
                  || taskDetails.state != taskInfo.state
                  || taskDetails.error != taskInfo.error) {

               taskDetails.progress = taskInfo.progress;
               taskDetails.state = taskInfo.state;
               taskDetails.error = taskInfo.error;
            } else {
               continue;
            }
         }
         // New tasks are stored here, and changed ones are stored again under the same key, so the
         // next call compares against the values just sent.
         _processedClientTasks.put(taskInfo.key, taskDetails);

         PartialUpdateItem<ClientTaskInfo> partialUpdateItem;
         if (isUpdate) {
            partialUpdateItem = PartialUpdateItem.deltaOf(taskInfo,
                  taskInfo.taskRef);
            partialUpdateItem.deltaProperties = DELTA_PROPERTIES;
         } else {
            partialUpdateItem = PartialUpdateItem.of(taskInfo, taskInfo.taskRef);
         }

         changes.updates.add(partialUpdateItem);
      };
      
      // Runs after the loop because it needs the complete set of task references seen in this
      // pass.
      deleteExpiredTasks(existingClientTasks, changes);

      // Change id and timing fields are filled only for debug logging; otherwise the update
      // carries none of them.
      if (logger.isDebugEnabled() && changes.updates.size() > 0) {
         changes.changeId = CLIENT_TASK_UPDATE_PREFIX + CLIENT_TASK_UPDATE_ID_COUNTER++;
         changes.timeWhenChangeIsReceived = startTime;
         changes.timeWhenUpdateIsPushedToTheStream = System
               .currentTimeMillis();
      }

      return changes;
   }

   private void deleteExpiredTasks(Set<ManagedObjectReference> existingClientTasks, PartialUpdate<ClientTaskInfo> changes) {
      // Processed tasks no longer present in the registry are reported as deleted
      if (existingClientTasks.size() < _processedClientTasks.size()) {
         // Removing through the iterator keeps iteration valid, and a forgotten task that shows up
         // again later is sent as a new full item.
         for (Iterator<TaskDetails> it = _processedClientTasks.values().iterator(); it.hasNext();) {
            TaskDetails taskDetails = it.next();
            if (!existingClientTasks.contains(taskDetails.taskReference)) {
                changes.deleted.add(taskDetails.taskReference);
                it.remove();
            }
         }
      }
   }

   /**
    * Mutable snapshot of the fields used for change detection; the task reference is fixed and is
    * the value reported when the task is deleted.
    */
   private static class TaskDetails {
      int progress;
      TaskState state;
      Exception error;
      final ManagedObjectReference taskReference;

      TaskDetails(int progress, TaskState state, Exception error, ManagedObjectReference taskReference){
         this.progress = progress;
         this.state = state;
         this.error = error;
         this.taskReference = taskReference;
      }
   }
   


}
