package com.vmware.vise.data.query.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This class provides a thread pool that preserves the diagnostic context
 * value (see {@link MDC})
 */
final class DataServiceThreadPoolDecorator implements ExecutorService {
   private static final Logger   _logger = LoggerFactory.getLogger(DataServiceThreadPoolDecorator.class);

   private final ThreadPoolExecutor _executor;

   private final DataServiceThreadPoolStats _threadPoolStats;

   DataServiceThreadPoolDecorator(
      ThreadPoolExecutor executor,
      String threadPoolName,
      int loggableSizeChange
   ) {
      assert executor != null;
      assert threadPoolName != null;

      _executor = executor;
      _threadPoolStats = new DataServiceThreadPoolStats(
         executor,
         threadPoolName,
         loggableSizeChange);
   }

   public void execute(Runnable command) {
      Validate.notNull(command);

      // Wrap on the submitting thread so its MDC is captured. Usage is logged only after the
      // executor accepts the task; if submission throws, nothing is logged.
      _executor.execute(mdcAware(command));
      _threadPoolStats.logUsageIfChanged();
   }

   public void shutdown() {
      _executor.shutdown();
   }

   /**
    * The returned tasks are the MDC-aware wrappers, not the objects callers passed in.
    */
   public List<Runnable> shutdownNow() {
      return _executor.shutdownNow();
   }

   public boolean isShutdown() {
      return _executor.isShutdown();
   }

   public boolean isTerminated() {
      return _executor.isTerminated();
   }

   public boolean awaitTermination(
      long timeout, 
      TimeUnit unit
   ) throws InterruptedException {
      return _executor.awaitTermination(timeout, unit);
   }

   public <T> Future<T> submit(Callable<T> task) {
      Validate.notNull(task);

      Future<T> future = _executor.submit(mdcAware(task));
      _threadPoolStats.logUsageIfChanged();
      return future;
   }

   public <T> Future<T> submit(Runnable task, T result) {
      Validate.notNull(task);

      Future<T> future = _executor.submit(mdcAware(task), result);
      _threadPoolStats.logUsageIfChanged();
      return future;
   }

   public Future<?> submit(Runnable task) {
      Validate.notNull(task);

      Future<?> future = _executor.submit(mdcAware(task));
      _threadPoolStats.logUsageIfChanged();
      return future;
   }

   public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks
   ) throws InterruptedException {
      Validate.notNull(tasks);

      // All callables are wrapped before the executor sees them, so every one gets the caller's
      // MDC snapshot taken now.
      List<Future<T>> futures = _executor.invokeAll(mdcAware(tasks));
      _threadPoolStats.logUsageIfChanged();
      return futures;
   }

   public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks, 
      long timeout, 
      TimeUnit unit
   ) throws InterruptedException {
      Validate.notNull(tasks);

      List<Future<T>> futures = _executor.invokeAll(mdcAware(tasks), timeout, unit);
      _threadPoolStats.logUsageIfChanged();
      return futures;
   }

   public <T> T invokeAny(
      Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
      Validate.notNull(tasks);

      T result = _executor.invokeAny(mdcAware(tasks));
      _threadPoolStats.logUsageIfChanged();
      return result;
   }

   public <T> T invokeAny(
      Collection<? extends Callable<T>> tasks,
      long timeout, 
      TimeUnit unit
   ) throws InterruptedException, ExecutionException, TimeoutException {
      Validate.notNull(tasks);

      T result = _executor.invokeAny(mdcAware(tasks), timeout, unit);
      _threadPoolStats.logUsageIfChanged();
      return result;
   }

   /**
    * Creates a collection of callables that preserve the MDC context of the current thread
    * 
    * @param callables original callables
    * @return the callables with preserved MDC context
    */
   private static <T> Collection<Callable<T>> mdcAware(
      Collection<? extends Callable<T>> callables
   ) {
      // Builds a new list, so the caller's collection is left unchanged. A null element is caught
      // only by the assert when assertions are on; otherwise it fails when the task runs.
      List<Callable<T>> mdcAwareCallables = new ArrayList<Callable<T>>();
      for (Callable<T> callable : callables) {
         mdcAwareCallables.add(mdcAware(callable));
      }
      return mdcAwareCallables;
   }

   /**
    * Creates a callable that preserves the MDC of the current thread
    * 
    * @param callable task, the execution of which should be preserved
    * @return the callable with preserved MDC context
    */
   private static <T> Callable<T> mdcAware(final Callable<T> callable) {
      assert callable != null;

      // Save the original thread ID and diagnostic context:
      // these will be set before callable.call() is invoked
      // to ensure callable.call() is executed in MDC context.
      final long startTime = System.currentTimeMillis();
      // Captured at wrap time on the submitting thread. MDC changes the caller makes afterwards
      // are not seen by the task.
      final long originalThread = Thread.currentThread().getId();
      final Map<String,String> context = MDC.getCopyOfContextMap();

      return new Callable<T>() {
         public T call() throws Exception {
            long currentThread = Thread.currentThread().getId();
            // The task can run on the submitting thread itself, for example through a rejection
            // handler that runs it in place. The caller's own MDC is then neither replaced nor
            // cleared.
            if (currentThread != originalThread) {
               // Thread pool is using another thread
               if (context != null) {
                  MDC.setContextMap(context);
               } else {
                  MDC.clear();
               }
            }

            try {
               return callable.call();
            } catch (Throwable t) {
               // Measured from wrapping, so the time includes any wait before a thread picked the
               // task up.
               long executionTime = System.currentTimeMillis() - startTime;
               Object[] logObjects = { callable, executionTime, t };
               _logger.warn("Data Service execution for task: {} has failed after {} ms", logObjects);
               // Rethrown so the Future or the executor still sees the failure. Precise rethrow
               // keeps the checked types that callable.call() declares.
               throw t;
            } finally {
               if (currentThread != originalThread) {
                  // Cleared rather than restored: a pool thread starts each task with an empty
                  // MDC.
                  MDC.clear();
               }
            }
         }
      };
   }

   /**
    * Creates a runnable that preserves the MDC of the current thread
    * 
    * @param runnable task, the execution of which should be preserved
    * @return the runnable with preserved MDC context
    */
   private static Runnable mdcAware(final Runnable runnable) {
      assert runnable != null;

      // Save the original thread ID and diagnostic context:
      // these will be set before runnable.run() is invoked
      // to ensure runnable.run() is executed in MDC context.
      final long startTime = System.currentTimeMillis();
      final long originalThread = Thread.currentThread().getId();
      final Map<String,String> context = MDC.getCopyOfContextMap();

      return new Runnable() {
         public void run() {
            long currentThread = Thread.currentThread().getId();
            if (currentThread != originalThread) {
               // Thread pool is using another thread
               if (context != null) {
                  MDC.setContextMap(context);
               } else {
                  MDC.clear();
               }
            }

            try {
               runnable.run();
            } catch (Throwable t) {
               long executionTime = System.currentTimeMillis() - startTime;
               Object[] logObjects = { runnable, executionTime, t };
               _logger.warn("Data Service execution for task: {} has failed after {} ms", logObjects);
               // Rethrown so the executor or Future records the failure; run() declares nothing
               // checked, so only unchecked throwables reach here.
               throw t;
            } finally {
               if (currentThread != originalThread) {
                  MDC.clear();
               }
            }
         }
      };
   }
}
