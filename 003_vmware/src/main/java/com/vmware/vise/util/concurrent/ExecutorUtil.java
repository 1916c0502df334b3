package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a batch of tasks on an executor and waits for all of them.
 * <p>
 * Every task runs with the {@link SessionUtil} thread context (request, session,
 * client, profiler) of the thread that hands the batch in, so that code in the
 * tasks sees the same user session; the worker's own context is restored after
 * each task.
 */
public final class ExecutorUtil {
   private static final Log _logger = LogFactory.getLog(ExecutorUtil.class);

   private ExecutorUtil() {
   }

   /**
    * The outcome of one task: its result, or the exception it failed with.
    */
   public static class TaskResult<T> {
      private final T _result;
      private final Exception _exception;

      TaskResult(T result, Exception exception) {
         _result = result;
         _exception = exception;
      }

      /**
       * @return the task's result, null when it failed
       */
      public T getResult() {
         return _result;
      }

      /**
       * @return the exception the task failed with (a TimeoutException when it
       *       did not finish in time), null when it succeeded
       */
      public Exception getException() {
         return _exception;
      }
   }

   /**
    * Runs the tasks and waits for all of them without a time limit.
    *
    * @return the result of each task, in the order of the tasks
    */
   public static <T> List<TaskResult<T>> executeTasks(List<? extends Callable<T>> tasks,
         Executor executor) throws InterruptedException {
      try {
         return executeTasks(tasks, executor, -1, null, false, false, false);
      } catch (TimeoutException e) {
         throw new IllegalStateException(e); // there is no time limit
      }
   }

   /**
    * Runs the tasks and waits at most the given time for all of them; on timeout
    * the unfinished tasks are cancelled when cancelOnTimeout is set, and a
    * TimeoutException is thrown.
    */
   public static <T> List<TaskResult<T>> executeTasks(List<? extends Callable<T>> tasks,
         Executor executor, long timeout, TimeUnit unit, boolean cancelOnTimeout)
         throws InterruptedException, TimeoutException {
      return executeTasks(tasks, executor, timeout, unit, cancelOnTimeout, false, false);
   }

   /**
    * Runs the tasks and waits at most the given time for all of them.
    *
    * @param timeout the time to wait for all the tasks together; 0 or less (or a
    *       null unit) waits without limit
    * @param cancelOnTimeout whether the tasks still running at the timeout are
    *       cancelled (interrupted)
    * @param timeoutAsTaskResult whether a timeout is reported as a
    *       TimeoutException in the result of each unfinished task instead of
    *       being thrown
    * @param logTaskExceptions whether the exception of each failed task is logged
    * @return the result of each task, in the order of the tasks
    * @throws RejectedExecutionException when the executor rejects a task; the
    *       tasks already handed in are cancelled
    * @throws TimeoutException when the tasks did not finish in time and
    *       timeoutAsTaskResult is false
    * @throws InterruptedException when the waiting thread is interrupted; the
    *       tasks are cancelled
    */
   public static <T> List<TaskResult<T>> executeTasks(List<? extends Callable<T>> tasks,
         Executor executor, long timeout, TimeUnit unit, boolean cancelOnTimeout,
         boolean timeoutAsTaskResult, boolean logTaskExceptions)
         throws InterruptedException, TimeoutException {
      final SessionUtil.ThreadContext context = SessionUtil.getThreadContext();
      List<FutureTask<T>> futures = new ArrayList<FutureTask<T>>(tasks.size());
      try {
         for (final Callable<T> task : tasks) {
            FutureTask<T> future = new FutureTask<T>(withContext(task, context));
            futures.add(future);
            executor.execute(future);
         }
      } catch (RuntimeException e) {
         cancel(futures);
         throw e;
      }

      long deadline = timeout > 0 && unit != null ? System.nanoTime() + unit.toNanos(timeout) : 0;
      List<TaskResult<T>> results = new ArrayList<TaskResult<T>>(futures.size());
      boolean timedOut = false;
      try {
         for (int i = 0; i < futures.size(); i++) {
            FutureTask<T> future = futures.get(i);
            TaskResult<T> result;
            try {
               T value;
               if (deadline == 0) {
                  value = future.get();
               } else if (!timedOut) {
                  value = future.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
               } else if (future.isDone() && !future.isCancelled()) {
                  value = future.get();
               } else {
                  throw new TimeoutException("Task " + tasks.get(i) + " did not finish in time");
               }
               result = new TaskResult<T>(value, null);
            } catch (ExecutionException e) {
               Throwable cause = e.getCause();
               if (cause instanceof Error) {
                  throw (Error) cause;
               }
               Exception exception = (Exception) cause;
               if (logTaskExceptions) {
                  _logger.warn("Task " + tasks.get(i) + " failed", exception);
               }
               result = new TaskResult<T>(null, exception);
            } catch (CancellationException e) {
               result = new TaskResult<T>(null, timedOut
                     ? new TimeoutException("Task " + tasks.get(i) + " did not finish in time") : e);
            } catch (TimeoutException e) {
               timedOut = true;
               if (cancelOnTimeout) {
                  cancel(futures);
               }
               if (!timeoutAsTaskResult) {
                  throw e;
               }
               result = new TaskResult<T>(null, e);
            }
            results.add(result);
         }
      } catch (InterruptedException e) {
         cancel(futures);
         throw e;
      }
      return results;
   }

   /**
    * Runs the tasks and waits for all of them without a time limit.
    */
   public static List<TaskResult<Object>> executeTasks(Collection<? extends Runnable> tasks,
         Executor executor) throws InterruptedException {
      return executeTasks(callables(tasks), executor);
   }

   /**
    * Runs the tasks and waits at most the given time for all of them; on timeout
    * the unfinished tasks are cancelled and a TimeoutException is thrown.
    */
   public static List<TaskResult<Object>> executeTasks(Collection<? extends Runnable> tasks,
         Executor executor, long timeout, TimeUnit unit)
         throws InterruptedException, TimeoutException {
      return executeTasks(callables(tasks), executor, timeout, unit, true, false, true);
   }

   private static List<Callable<Object>> callables(Collection<? extends Runnable> tasks) {
      List<Callable<Object>> callables = new ArrayList<Callable<Object>>(tasks.size());
      for (Runnable task : tasks) {
         callables.add(Executors.callable(task));
      }
      return callables;
   }

   private static <T> Callable<T> withContext(final Callable<T> task,
         final SessionUtil.ThreadContext context) {
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            SessionUtil.ThreadContext previous = SessionUtil.getThreadContext();
            SessionUtil.setThreadContext(context);
            try {
               return task.call();
            } finally {
               SessionUtil.setThreadContext(previous);
            }
         }

         @Override
         public String toString() {
            return task.toString();
         }
      };
   }

   private static void cancel(List<? extends FutureTask<?>> futures) {
      for (FutureTask<?> future : futures) {
         future.cancel(true);
      }
   }
}
