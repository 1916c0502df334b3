package com.vmware.vise.vim.tasks;

/**
 * How a task is waited for: how often its state is read, and how long it is
 * waited for at most.
 */
public class TaskMonitorSpec {
   /** The time between two reads of the task's state. */
   public long intervalInMillis = 1000;
   /** The longest wait; 0 or less waits for as long as the task runs. */
   public long timeoutInMillis;
}
