/*
 * Times each task twice: from hand-in to start, and from start to end. execute records the hand-in
 * time in a map keyed by the task. beforeExecute removes that entry, checks the wait and stores
 * the start time in a thread-local, which afterExecute reads to check the run time. Late, slow and
 * rejected tasks each increment their own counter in report. A warning is always logged, but pool
 * state is added only when the count hits that kind's step, enough time has passed and this caller
 * wins the update of the shared _lastDiagnostics timestamp.
 */
package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread pool that warns about tasks that waited too long before they ran, ran
 * too long, or were rejected. Every Nth such task (N set per kind) the warning
 * also carries the pool's state, at most once per minimum interval.
 */
public class DiagnosticThreadPoolExecutor extends ThreadPoolExecutor {
   private static final Log _logger = LogFactory.getLog(DiagnosticThreadPoolExecutor.class);

   private final String _name;
   private final long _queueWaitThresholdNanos;
   private final long _executionThresholdNanos;
   private final int _delayedStep;
   private final int _slowStep;
   private final int _rejectedStep;
   private final long _minNanosApart;

   private final AtomicLong _delayed = new AtomicLong();
   private final AtomicLong _slow = new AtomicLong();
   private final AtomicLong _rejected = new AtomicLong();
   /**
    * Starts half the long range in the past, so the first report passes the interval check for any
    * minimum interval up to Long.MAX_VALUE / 2. nanoTime differences stay correct even if the
    * counter wraps.
    */
   private final AtomicLong _lastDiagnostics = new AtomicLong(System.nanoTime() - Long.MAX_VALUE / 2);

   /** When each queued task was handed in. */
   private final Map<Runnable, Long> _queuedAt = new ConcurrentHashMap<Runnable, Long>();
   /** When the task each thread runs started. */
   private final ThreadLocal<Long> _startedAt = new ThreadLocal<Long>();

   /**
    * Collects the settings of a {@link DiagnosticThreadPoolExecutor}.
    */
   public static class Builder {
      private final String _name;
      private final int _coreSize;
      private final int _maxSize;
      private final long _keepAlive;
      private final TimeUnit _keepAliveUnit;
      private final BlockingQueue<Runnable> _queue;
      private final ThreadFactory _threadFactory;
      /**
       * Long.MAX_VALUE disables the check, because a nanosecond difference can never be greater
       * than Long.MAX_VALUE.
       */
      private long _queueWaitThresholdNanos = Long.MAX_VALUE;
      private long _executionThresholdNanos = Long.MAX_VALUE;
      /**
       * A step of 1 lets every report carry pool state, subject to the minimum interval.
       */
      private int _delayedStep = 1;
      private int _slowStep = 1;
      private int _rejectedStep = 1;
      /**
       * Zero means no minimum interval between reports that carry pool state.
       */
      private long _minNanosApart;

      Builder(String name, int coreSize, int maxSize, long keepAlive, TimeUnit keepAliveUnit,
            BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
         _name = name;
         _coreSize = coreSize;
         _maxSize = maxSize;
         _keepAlive = keepAlive;
         _keepAliveUnit = keepAliveUnit;
         _queue = queue;
         _threadFactory = threadFactory;
      }

      /** Tasks that wait longer than this before they run are reported. */
      public Builder queueWaitTimeThreshold(long time, TimeUnit unit) {
         _queueWaitThresholdNanos = unit.toNanos(time);
         return this;
      }

      /** Tasks that run longer than this are reported. */
      public Builder executionTimeThreshold(long time, TimeUnit unit) {
         _executionThresholdNanos = unit.toNanos(time);
         return this;
      }

      public Builder delayedTaskStepSizeForLoggingAdditionalDiagnostics(int step) {
         // Values of 0 or less become 1, so count % step in report never divides by zero.
         _delayedStep = Math.max(1, step);
         return this;
      }

      public Builder slowTaskStepSizeForLoggingAdditionalDiagnostics(int step) {
         _slowStep = Math.max(1, step);
         return this;
      }

      public Builder rejectedTaskStepSizeForLoggingAdditionalDiagnostics(int step) {
         _rejectedStep = Math.max(1, step);
         return this;
      }

      public Builder minTimeApartForLoggingAdditionalDiagnostics(long time, TimeUnit unit) {
         _minNanosApart = unit.toNanos(time);
         return this;
      }

      public DiagnosticThreadPoolExecutor build() {
         return new DiagnosticThreadPoolExecutor(this);
      }
   }

   public static Builder builder(String name, int coreSize, int maxSize, long keepAlive,
         TimeUnit keepAliveUnit, BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
      return new Builder(name, coreSize, maxSize, keepAlive, keepAliveUnit, queue, threadFactory);
   }

   private DiagnosticThreadPoolExecutor(Builder b) {
      super(b._coreSize, b._maxSize, b._keepAlive, b._keepAliveUnit, b._queue, b._threadFactory);
      _name = b._name;
      _queueWaitThresholdNanos = b._queueWaitThresholdNanos;
      _executionThresholdNanos = b._executionThresholdNanos;
      _delayedStep = b._delayedStep;
      _slowStep = b._slowStep;
      _rejectedStep = b._rejectedStep;
      _minNanosApart = b._minNanosApart;
      // The wrapper handler removes the task's hand-in time and counts the rejection. The stock
      // AbortPolicy then throws RejectedExecutionException, which execute catches and rethrows.
      final RejectedExecutionHandler abort = new AbortPolicy();
      setRejectedExecutionHandler(new RejectedExecutionHandler() {
         @Override
         public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            _queuedAt.remove(task);
            report("rejected a task", _rejected, _rejectedStep);
            abort.rejectedExecution(task, executor);
         }
      });
   }

   /**
    * Sizes the pool from the settings "&lt;pool name&gt;.corePoolSize" and
    * "&lt;pool name&gt;.maxPoolSize", where they are set.
    */
   public void useConfigurationService(ConfigurationService configurationService) {
      // The order avoids setting max below core or core above max. Example: core 10, max 20,
      // settings core 2 and max 5. Max 5 is skipped here because it is below core 10. Core 2 is
      // set because it is within 20. The last step then sets max to 5.
      Integer max = intSetting(configurationService, _name + ".maxPoolSize");
      if (max != null && max >= getCorePoolSize()) {
         setMaximumPoolSize(max);
      }
      Integer core = intSetting(configurationService, _name + ".corePoolSize");
      if (core != null && core <= getMaximumPoolSize()) {
         setCorePoolSize(core);
      }
      if (max != null && max >= getCorePoolSize() && max != getMaximumPoolSize()) {
         setMaximumPoolSize(max);
      }
   }

   private static Integer intSetting(ConfigurationService configurationService, String name) {
      String value = configurationService.getProperty(name);
      try {
         // Returns null for an absent setting and for a value that is not an integer after
         // trimming.
         return value != null ? Integer.valueOf(value.trim()) : null;
      } catch (NumberFormatException e) {
         _logger.warn("Ignoring the setting " + name + "=" + value + ": not a number");
         return null;
      }
   }

   @Override
   public void execute(Runnable task) {
      // ConcurrentHashMap takes no null keys, so a null task is passed straight to super.execute,
      // which throws NullPointerException.
      if (task != null) {
         // The time is stored before super.execute so that a worker's beforeExecute cannot look
         // for it before it is there.
         _queuedAt.put(task, System.nanoTime());
      }
      try {
         super.execute(task);
      } catch (RejectedExecutionException e) {
         _queuedAt.remove(task);
         throw e;
      }
   }

   @Override
   protected void beforeExecute(Thread thread, Runnable task) {
      long now = System.nanoTime();
      // remove both reads the entry and drops it, so the map keeps only tasks that have not
      // started. The entry is null when no hand-in time was recorded.
      Long queuedAt = _queuedAt.remove(task);
      if (queuedAt != null && now - queuedAt > _queueWaitThresholdNanos) {
         report("ran a task " + TimeUnit.NANOSECONDS.toMillis(now - queuedAt)
               + " ms after it was handed in", _delayed, _delayedStep);
      }
      // A thread-local works because each worker runs one task at a time, from beforeExecute to
      // afterExecute.
      _startedAt.set(now);
   }

   @Override
   protected void afterExecute(Runnable task, Throwable error) {
      Long startedAt = _startedAt.get();
      // Cleared so the value does not stay on the pooled thread after the task.
      _startedAt.remove();
      if (startedAt != null) {
         long took = System.nanoTime() - startedAt;
         if (took > _executionThresholdNanos) {
            report("ran a task for " + TimeUnit.NANOSECONDS.toMillis(took) + " ms", _slow, _slowStep);
         }
      }
   }

   private void report(String what, AtomicLong counter, int step) {
      // Every call counts. Example: with step 10, only counts 10, 20, 30 and so on can carry pool
      // state. A 10th report that comes inside the minimum interval loses its chance, and the next
      // chance is the 20th.
      long count = counter.incrementAndGet();
      StringBuilder sb = new StringBuilder("Thread pool ").append(_name).append(' ').append(what);
      long now = System.nanoTime();
      long last = _lastDiagnostics.get();
      // compareAndSet lets only one of several concurrent reporters that see the same last time
      // add the pool state.
      if (count % step == 0 && now - last >= _minNanosApart
            && _lastDiagnostics.compareAndSet(last, now)) {
         sb.append(" (").append(count).append(" so far); pool: ").append(getPoolSize())
               .append(" threads, ").append(getActiveCount()).append(" busy, at most ")
               .append(getMaximumPoolSize()).append(", ").append(getQueue().size())
               .append(" tasks queued, ").append(getCompletedTaskCount()).append(" completed");
      }
      // The warning is logged whether or not pool state was added.
      _logger.warn(sb.toString());
   }
}
