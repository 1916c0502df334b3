package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataServiceException;
import com.vmware.vise.data.query.util.Config;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A thin task executor wrapper with a timeout.
 */
 final class ProfiledTaskExecutor {
   private static final String DS_THREAD_POOL_NAME = "data-service-pool";
   private final ExecutorService _executor;
   private final long _timeoutInMillis;

   /**
    * Creates a new instance with the given timeout
    *
    * @param timeoutInMillis the timeout in milliseconds
    */
   ProfiledTaskExecutor(long timeoutInMillis) {
      // Each instance owns its own pool, so shutdown must be called. AbortPolicy makes a saturated
      // pool throw RejectedExecutionException, which is converted to DataServiceException below.
      _executor = DataServiceThreadPoolFactory.newCachedThreadPool(
         DS_THREAD_POOL_NAME,
         Config.THREAD_POOL_CORE_SIZE,
         Config.THREAD_POOL_MAXIMUM_SIZE,
         new ThreadPoolExecutor.AbortPolicy());
      _timeoutInMillis = timeoutInMillis;
   }

   /**
    * Execute tasks and return list of results
    *
    * @param tasks the tasks to execute.
    * @return TaskResult for each task
    * @throws DataServiceException if at least one of the tasks is rejected from the executor
    * or there is a timeout when executing all tasks
    * @throws InterruptedException if execution of at least one of the tasks is
    * interrupted
    */
   <T> List<ExecutorUtil.TaskResult<T>> executeTasks(List<Callable<T>> tasks) throws InterruptedException {
      ValidationUtil.paramsNotNull(tasks);
      try {
         List<ExecutorUtil.TaskResult<T>> taskResults =
            ExecutorUtil.executeTasks(tasks, _executor, _timeoutInMillis, TimeUnit.MILLISECONDS, true, true, false);
         return taskResults;
      } catch (RejectedExecutionException e) {
         throw new DataServiceException(
            "The Data Service thread pool '" + DS_THREAD_POOL_NAME + "' rejected a task.", e);
      } catch (TimeoutException e) {
         // The localized message takes the timeout in whole seconds.
         String msg = String.format(
            Utils.getLocalizedString("error.dataServiceTimeout"), getTaskTimeoutInSecs());
         throw new DataServiceException(msg, e);
      }
   }

   /**
    * @return returns the task timeout in seconds
    */
   long getTaskTimeoutInSecs() {
      // Integer division truncates, so 2500 ms gives 2 and any timeout below 1000 ms gives 0.
      return _timeoutInMillis / 1000;
   }

   /** Shutdown the underlying executor */
   void shutdown() {
      // Already submitted tasks may finish, but no new tasks are accepted afterwards.
      _executor.shutdown();
   }
}
