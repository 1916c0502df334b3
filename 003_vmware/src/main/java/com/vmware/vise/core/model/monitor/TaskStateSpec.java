package com.vmware.vise.core.model.monitor;

/**
 * A request to change the state of a task.
 */
public class TaskStateSpec {
   /** True to cancel the task. */
   public boolean cancel;
}
