/*
 * Sums elapsed milliseconds per label. startTimer returns a key that holds the label and its start
 * time, and stopTimer turns that key into milliseconds added to the label's total.
 * putExecutionTime and mergeProfilingResults add times measured elsewhere. Every read and write of
 * the totals goes through synchronized methods of the instance. PASS_THROUGH_PROFILER is a shared
 * instance that records nothing.
 */
package com.vmware.vise.util.profiling;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe profiler that sums the time of each label.
 */
public class ExecutionProfilerImpl implements ExecutionProfiler {
   /** A profiler that records nothing. */
   public static final ExecutionProfiler PASS_THROUGH_PROFILER = new ExecutionProfiler() {
      @Override
      public Object startTimer(String label) {
         return null;
      }

      @Override
      public void stopTimer(Object timerKey) {
      }

      @Override
      public void putExecutionTime(String label, long millis) {
      }

      @Override
      public void mergeProfilingResults(ExecutionProfiler other) {
      }

      @Override
      public boolean isEnabled() {
         return false;
      }

      @Override
      public Map<String, Long> getExecutionTimes() {
         return Collections.emptyMap();
      }

      @Override
      public String toString() {
         return "no profiling";
      }
   };

   private final String _name;
   /**
    * LinkedHashMap keeps labels in the order they were first recorded, so getExecutionTimes and
    * toString list them that way. Guarded by this object's lock.
    */
   private final Map<String, Long> _times = new LinkedHashMap<String, Long>();

   private static final class Timer {
      final String label;
      /**
       * Taken when the key is built, that is, inside startTimer.
       */
      final long startNanos = System.nanoTime();

      Timer(String label) {
         this.label = label;
      }
   }

   public ExecutionProfilerImpl(String name) {
      _name = name;
   }

   @Override
   public Object startTimer(String label) {
      return new Timer(label);
   }

   @Override
   public void stopTimer(Object timerKey) {
      // Keys this class did not create are ignored, such as the null from the pass-through
      // profiler.
      if (!(timerKey instanceof Timer)) {
         return;
      }
      Timer timer = (Timer) timerKey;
      // Truncates to whole milliseconds: a 1.9 ms step adds 1.
      add(timer.label, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - timer.startNanos));
   }

   @Override
   public void putExecutionTime(String label, long millis) {
      add(label, millis);
   }

   @Override
   public void mergeProfilingResults(ExecutionProfiler other) {
      // getExecutionTimes returns a copy, so merging this profiler into itself would double every
      // total; that case is skipped.
      if (other == null || other == this) {
         return;
      }
      for (Map.Entry<String, Long> e : other.getExecutionTimes().entrySet()) {
         add(e.getKey(), e.getValue());
      }
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public synchronized Map<String, Long> getExecutionTimes() {
      // Returns a copy, so callers can iterate it while timers keep adding.
      return new LinkedHashMap<String, Long>(_times);
   }

   private synchronized void add(String label, long millis) {
      // Adds to the label's running total or starts it: 5 then 3 for "load" gives 8.
      _times.merge(label, millis, Long::sum);
   }

   @Override
   public String toString() {
      return "Execution times of " + _name + " (ms): " + getExecutionTimes();
   }
}
