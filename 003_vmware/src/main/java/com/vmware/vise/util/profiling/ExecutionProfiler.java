package com.vmware.vise.util.profiling;

import java.util.Map;

/**
 * Measures how long the labelled steps of a call take.
 */
public interface ExecutionProfiler {
   /**
    * Starts timing a step.
    *
    * @return the key to stop the timer with
    */
   Object startTimer(String label);

   /**
    * Stops the timer of the key and adds the time to its label.
    */
   void stopTimer(Object timerKey);

   /**
    * Adds a time measured elsewhere (in milliseconds) to the label.
    */
   void putExecutionTime(String label, long millis);

   /**
    * Adds the times of another profiler to this one's.
    */
   void mergeProfilingResults(ExecutionProfiler other);

   /**
    * @return false for a profiler that records nothing
    */
   boolean isEnabled();

   /**
    * @return the total time in milliseconds of each label
    */
   Map<String, Long> getExecutionTimes();
}
