package com.vmware.vise.vim.tasks;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Waits for tasks of the manager servers to end, by reading their
 * {@code info} (through the current session's connections) until its state is
 * success or error.
 */
public class TaskMonitor {
   /**
    * Waits, reading the task's state every second, for as long as the task runs.
    *
    * @return the info of the ended task; its {@code error} tells a failure
    */
   public TaskInfo monitorTask(ManagedObjectReference taskRef) throws Exception {
      return monitorTask(taskRef, new TaskMonitorSpec());
   }

   /**
    * @throws TimeoutException when the task runs longer than the spec allows
    */
   public TaskInfo monitorTask(ManagedObjectReference taskRef, TaskMonitorSpec spec)
         throws Exception {
      Task task = ManagedObjectUtil.getManagedObject(taskRef);
      long deadline = spec.timeoutInMillis > 0 ? System.currentTimeMillis() + spec.timeoutInMillis : 0;
      while (true) {
         TaskInfo info = task.getInfo();
         if (info.state == TaskInfo.State.success || info.state == TaskInfo.State.error) {
            return info;
         }
         if (deadline != 0 && System.currentTimeMillis() >= deadline) {
            throw new TimeoutException("The task " + taskRef.getValue() + " did not end in "
                  + spec.timeoutInMillis + " ms");
         }
         Thread.sleep(Math.max(1, spec.intervalInMillis));
      }
   }

   /**
    * Waits for each of the tasks in turn.
    *
    * @return the infos of the ended tasks, in the order of the tasks
    */
   public List<TaskInfo> monitorTasks(List<ManagedObjectReference> taskRefs) throws Exception {
      return monitorTasks(taskRefs, new TaskMonitorSpec());
   }

   /**
    * @throws TimeoutException when the tasks together run longer than the spec
    *       allows
    */
   public List<TaskInfo> monitorTasks(List<ManagedObjectReference> taskRefs, TaskMonitorSpec spec)
         throws Exception {
      long start = System.currentTimeMillis();
      List<TaskInfo> infos = new ArrayList<TaskInfo>(taskRefs.size());
      for (ManagedObjectReference taskRef : taskRefs) {
         TaskMonitorSpec left = new TaskMonitorSpec();
         left.intervalInMillis = spec.intervalInMillis;
         if (spec.timeoutInMillis > 0) {
            left.timeoutInMillis =
                  Math.max(1, spec.timeoutInMillis - (System.currentTimeMillis() - start));
         }
         infos.add(monitorTask(taskRef, left));
      }
      return infos;
   }
}
