/*
 * Base for commands backed by a server task. The final run launches the operation and keeps the
 * returned Task; the engine then polls the task's info and passes it to updateRuntimeInfo, which
 * maps the task state onto the command's runtime state, progress and created entity. Repeated
 * missing info is eventually treated as success.
 */
package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ObjectUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TaskCommand extends BaseCommand {
   private static final Log _logger = LogFactory.getLog(TaskCommand.class);

   /**
    * Maximum number of attempts before the state of the command is assumed as
    * success due to unavailable tasks data.
    */
   private static final int MAX_MISSING_TASK_INFO_COUNT = 10;

   /**
    * Null when launch returned no task; the engine then marks the command succeeded without
    * querying.
    */
   private Task _task;
   /**
    * Counts consecutive polls with null info and is reset by any non-null info; with the default
    * one-second poll, ten misses in a row take about ten seconds.
    */
   private int _missingTaskInfoCount = 0;

   public Task getTask() {
      return _task;
   }

   /**
    * Final so every subclass gets the same logging and task capture; subclasses supply only
    * launch.
    */
   @Override
   public final void run() throws Exception {
      if (_logger.isDebugEnabled()) {
         String className = this.getClass().getCanonicalName();
         String specDump = CommandDebugUtil.dumpCommandSpec(
               this.getCommandSpec(), false);
         _logger.debug(String.format("Running task command %s for spec:\n%s",
               className, specDump));
      }

      // Run the backend operation to initiate the command execution
      _task = launch();
   }

   public void updateRuntimeInfo(TaskInfo taskInfo) {
      if (taskInfo == null) {
         _missingTaskInfoCount++;
         // At the tenth consecutive miss the command is succeeded; earlier misses leave the state
         // unchanged.
         if (_missingTaskInfoCount >= MAX_MISSING_TASK_INFO_COUNT) {
            succeedCommandDueToMissingTaskInfo();
         }

         return;
      }

      // Reset the counter for the times the tasks was not found on the server
      _missingTaskInfoCount = 0;

      setTaskState(taskInfo);

      // Reported progress takes precedence: the state becomes IN_PROGRESS even when setTaskState
      // just set SUCCEEDED or FAILED, and createdMor is not read in that case.
      if (taskInfo.progress != null) {
         this.runtimeInfo.progress = taskInfo.progress;
         this.runtimeInfo.state = CommandState.IN_PROGRESS;
      } else if (taskInfo.state == TaskInfo.State.success) {
         this.runtimeInfo.progress = 100;

         // A task that succeeded with a managed object reference as its result supplies
         // createdMor, which the engine records as affected and which dependents may use as their
         // target.
         if (taskInfo.result != null
               && taskInfo.result instanceof ManagedObjectReference) {
            this.runtimeInfo.createdMor = (ManagedObjectReference) taskInfo.result;
         }
      }
   }

   protected abstract Task launch() throws Exception;

   private void setTaskState(TaskInfo taskInfo) {
      // With a null state the runtime state is left as it was.
      if (taskInfo == null || taskInfo.state == null) {
         return;
      }

      // Any task state other than the four below leaves the runtime state unchanged.
      switch (taskInfo.state) {
      case success:
         this.runtimeInfo.state = CommandState.SUCCEEDED;
         break;

      case error:
         this.runtimeInfo.state = CommandState.FAILED;
         // The task's own fault becomes the command error, later turned into a method fault when
         // the engine aggregates errors.
         this.runtimeInfo.error = taskInfo.error;
         break;

      case queued:
         this.runtimeInfo.state = CommandState.NOT_STARTED;
         break;

      case running:
         this.runtimeInfo.state = CommandState.IN_PROGRESS;
         break;
      }
   }

   /**
    * Logs the task reference when there is one, otherwise the task object itself, before forcing
    * success.
    */
   private void succeedCommandDueToMissingTaskInfo() {
      _logger.info(
            String.format(
                  "Task %s was missing taskInfo for %d times in a row. Assuming command is success!\n"
                        + "--> commandSpec =  %s",
                  (_task != null && _task._getRef() != null ? _task._getRef()
                        : _task), _missingTaskInfoCount, ObjectUtil
                        .prettyPrint(this.getCommandSpec())));

      this.runtimeInfo.state = CommandState.SUCCEEDED;
   }

}
