package com.vmware.vsphere.client.h5.admin.model;

import com.vmware.cis.task.Info;

/**
 * A task of a node as the convergence view lists it: its id and its state.
 */
public class TaskInfo {
   private final String taskId;
   private final Info info;

   public TaskInfo(String taskId, Info info) {
      this.taskId = taskId;
      this.info = info;
   }

   public String getTaskId() {
      return taskId;
   }

   public Info getInfo() {
      return info;
   }
}
