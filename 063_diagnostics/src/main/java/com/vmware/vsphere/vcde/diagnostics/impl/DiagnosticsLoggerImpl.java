/*
 * Keeps one component's metrics in a concurrent map from suffixed key to AtomicLong. It exposes
 * them both through the DiagnosticsLogger calls and as a DiagnosticValueProvider whose name is the
 * component key. increment adds to a counter, sample overwrites a gauge, and addRateSample records
 * a count, a running total, a minimum and a maximum under separate keys. Every write builds its
 * key with getKey, so getMetric and clearMetric need the full suffixed key, not the bare counter
 * name. Updates use putIfAbsent and compare-and-set loops rather than locks.
 */
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticJsonValueBuilder;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of DiagnosticsLogger which guards internal storage of metrics and
 * provides default DiagnosticsValueProvider implementation for dumping to JSON / MBeans
 *
 */
public class DiagnosticsLoggerImpl implements DiagnosticsLogger, DiagnosticValueProvider {

   private static final Logger log = LoggerHelper.getLogger(DiagnosticsLoggerImpl.class.getName());

   /** The component key. **/
   private final String componentKey;

   /** The samples. **/
   private ConcurrentMap<String, AtomicLong> samples;

   /**
    * Create class specific DiagnosticsLogger instance supplying name to value provider
    *
    * @param componentKey
    */
   public DiagnosticsLoggerImpl(String componentKey) {
      assert componentKey != null : "componentKey";
      this.componentKey = componentKey;
      // A ConcurrentHashMap lets a dump iterate while other threads write; that iteration is
      // weakly consistent, not a snapshot.
      this.samples = new ConcurrentHashMap<String, AtomicLong>();
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#addRateSample(java.lang.String, com.vmware.vsphere.vcde.diagnostics.Unit, java.lang.Long)
    */
   @Override
   public void addRateSample(String counter, Unit unit, Long ns) {
      // For counter x and unit U, this adds one to x_Counter, adds ns to x plus U's suffix, and
      // updates x_MIN and x_MAX with U's suffix; the average is then the total over the count. A
      // null ns throws NullPointerException on unboxing in the next step, after the count has
      // already been incremented.
      increment(counter, Unit.COUNTER);
      increment(counter, unit, ns);
      setMinRate(counter, unit, ns);
      setMaxRate(counter, unit, ns);
   }

   private void setMaxRate(String counter, Unit unit, long duration) {
      // _MAX goes before the unit suffix, giving keys such as x_MAX_Counter.
      String statsName = counter + "_MAX";
      String key = DiagnosticJsonValueBuilder.getKey(statsName, unit);
      AtomicLong value = samples.get(key);
      if (value == null) {
         // If this thread inserted the holder, putIfAbsent returns null and no loop is needed,
         // because the stored value already equals duration; if another thread got there first,
         // its holder is compared instead.
         value = samples.putIfAbsent(key, new AtomicLong(duration));
      }
      if (value != null) {
         // Retries the compare-and-set until the stored value is no smaller than duration; for
         // example, stored 5 with duration 9 becomes 9, while stored 12 is left alone.
         for (long curValue = value.get(); (curValue < duration) && !value.compareAndSet(curValue, duration); curValue = value
               .get()) {
         }
      }
   }

   private void setMinRate(String counter, Unit unit, Long duration) {
      String statsName = counter + "_MIN";
      String key = DiagnosticJsonValueBuilder.getKey(statsName, unit);
      AtomicLong value = samples.get(key);
      if (value == null) {
         value = samples.putIfAbsent(key, new AtomicLong(duration));
      }
      if (value != null) {
         // Mirror of the max loop that keeps the smaller value; for example, stored 5 with
         // duration 3 becomes 3, while stored 2 is left alone.
         for (long curValue = value.get(); (curValue > duration) && !value.compareAndSet(curValue, duration); curValue = value
               .get()) {
         }
      }
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#increment(java.lang.String, com.vmware.vsphere.vcde.diagnostics.Unit)
    */
   @Override
   public void increment(String counter, Unit unit) {
      // A plain count is an increment by one.
      increment(counter, unit, 1);
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#increment(java.lang.String, com.vmware.vsphere.vcde.diagnostics.Unit, long)
    */
   @Override
   public void increment(String counter, Unit unit, long value) {
      String key = DiagnosticJsonValueBuilder.getKey(counter, unit);
      AtomicLong current = samples.get(key);
      if (current == null) {
         // The first writer creates the holder already set to value, so no separate add is needed.
         AtomicLong previous = samples.putIfAbsent(key, new AtomicLong(value));
         if (previous != null) {
            // Handle under rare raciness where multi-thread "put if absent" causes delta loss
            previous.addAndGet(value);
         }
      } else {
         // The common path is a single atomic add on an existing holder.
         current.addAndGet(value);
      }
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#sample(java.lang.String,
    *      com.vmware.vsphere.vcde.diagnostics.Unit, long)
    */
   @Override
   public void sample(String counter, Unit unit, long value) {
      String key = DiagnosticJsonValueBuilder.getKey(counter, unit);
      AtomicLong current = samples.get(key);
      if (current == null) {
         // Gauge semantics: the last write wins, so a lost creation race overwrites the value
         // instead of adding to it.
         AtomicLong previous = samples.putIfAbsent(key, new AtomicLong(value));
         if (previous != null) {
            previous.set(value);
         }
      } else {
         current.set(value);
      }
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#getMetric(java.lang.String)
    */
   @Override
   public Long getMetric(String metricName) {
      // A bare counter name finds nothing here and yields null, since keys carry the unit suffix.
      AtomicLong value = samples.get(metricName);
      return value == null ? null : value.get();
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#getMetrics()
    */
   @Override
   public Map<String, String> getMetrics() {
      // Each value is read separately and rendered as a decimal string, so values from different
      // keys may come from slightly different moments.
      Map<String, String> metricsMap = new HashMap<String, String>();

      for (ConcurrentHashMap.Entry<String, AtomicLong> entry : this.samples.entrySet()) {
         metricsMap.put(entry.getKey(), String.valueOf(entry.getValue().get()));
      }

      return metricsMap;
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#clearMetric(java.lang.String)
    */
   @Override
   public void clearMetric(String metricName) {
      // After removal, the next increment or sample recreates the key starting from its own value.
      this.samples.remove(metricName);
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider#getProviderName()
    */
   @Override
   public String getProviderName() {
      return this.componentKey;
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider#getProviderValues()
    */
   @Override
   public JSONObject getProviderValues() {
      // Builds a flat object keyed by suffixed metric names; DiagnosticsValueCollector nests it
      // under getProviderName.
      JSONObject counters = new JSONObject();
      for (ConcurrentHashMap.Entry<String, AtomicLong> entry : this.samples.entrySet()) {
         String key = entry.getKey();
         AtomicLong value = entry.getValue();

         try {
            counters.put(key, value.get());
         } catch (JSONException e) {
            // Should never happen but log it if it ever did
            log.error(e, "Unexpected error adding diagnostic log metric");
         }
      }
      return counters;
   }

   @Override
   public String toString() {
      // The collector logs this string on register and unregister, so it shows the component key.
      return getProviderName();
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#rateSampleTimer(java.lang.String, com.vmware.vsphere.vcde.diagnostics.Unit)
    */
   @Override
   public DiagnosticTimer rateSampleTimer(String sampleName, Unit unit) {
      // Each call creates a new timer bound to this logger.
      return new DiagnosticTimerImpl(sampleName, unit, this);
   }

   /**
    * @see com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger#rateSampleTimer(java.lang.String, java.lang.String, com.vmware.vsphere.vcde.diagnostics.Unit)
    */
   @Override
   public DiagnosticTimer rateSampleTimer(String api, String sampleName, Unit unit) {
      return new DiagnosticTimerImpl(api, sampleName, unit, this);
   }

}
