package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Waits for an SMS task to end by asking for its info until its state is
 * success or error.
 */
public class SmsTaskWaiter {

   private static final String STATE_SUCCESS = "success";
   private static final String STATE_ERROR = "error";

   /**
    * Time between two requests of the task's info.
    */
   private static final long POLL_INTERVAL_IN_MS = 1000;

   private final Task _task;

   public SmsTaskWaiter(Task task) {
      _task = task;
   }

   /**
    * Waits for the task to end.
    *
    * @param timeoutInMs
    *           the longest time to wait
    * @return the info of the ended task; its error is set if the task failed
    * @throws ExecutionException
    *            if the task's info cannot be read
    * @throws InterruptedException
    *            interrupt
    * @throws TimeoutException
    *            if the task has not ended in the given time
    */
   public TaskInfo waitTaskToComplete(long timeoutInMs)
         throws ExecutionException, InterruptedException, TimeoutException {
      long deadline = System.currentTimeMillis() + timeoutInMs;
      while (true) {
         BlockingFuture<TaskInfo> future = new BlockingFuture<TaskInfo>();
         _task.queryInfo(future);
         TaskInfo taskInfo = future.get();
         if (STATE_SUCCESS.equals(taskInfo.state) || STATE_ERROR.equals(taskInfo.state)) {
            return taskInfo;
         }
         long remaining = deadline - System.currentTimeMillis();
         if (remaining <= 0) {
            throw new TimeoutException("SMS task did not complete in " + timeoutInMs + " ms");
         }
         Thread.sleep(Math.min(POLL_INTERVAL_IN_MS, remaining));
      }
   }
}
