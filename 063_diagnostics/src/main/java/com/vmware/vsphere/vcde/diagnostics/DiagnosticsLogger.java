package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;

/**
 * Counters and rate samples of one component. Metrics are stored under keys carrying their unit
 * suffix (DiagnosticJsonValueBuilder#getKey).
 */
public interface DiagnosticsLogger {

   /** Adds a sample: count, total, minimum and maximum of the counter. */
   void addRateSample(String counter, Unit unit, Long ns);

   /** Adds one to the counter. */
   void increment(String counter, Unit unit);

   /** Adds the value to the counter. */
   void increment(String counter, Unit unit, long value);

   /** Sets the counter to the value. */
   void sample(String counter, Unit unit, long value);

   /** @return the value stored under the suffixed key, or null */
   Long getMetric(String metricName);

   /** @return all metrics as strings, by suffixed key */
   Map<String, String> getMetrics();

   /** Removes the metric stored under the suffixed key. */
   void clearMetric(String metricName);

   /** @return a started timer that adds a rate sample when closed */
   DiagnosticTimer rateSampleTimer(String sampleName, Unit unit);

   /**
    * @return a started timer that adds a rate sample when closed, also to the current API call's
    *         context under the API's name
    */
   DiagnosticTimer rateSampleTimer(String api, String sampleName, Unit unit);
}
