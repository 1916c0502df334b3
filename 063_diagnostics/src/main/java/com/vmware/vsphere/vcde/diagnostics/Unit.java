package com.vmware.vsphere.vcde.diagnostics;

import java.util.concurrent.TimeUnit;

/**
 * Unit of a diagnostic metric; its name gives the suffix of the metric key (see
 * DiagnosticJsonValueBuilder#getKey). A time unit also tells a timer how to measure.
 */
public enum Unit {
   COUNTER(null),
   MILLISECONDS(TimeUnit.MILLISECONDS);

   private final TimeUnit timeUnit;

   Unit(TimeUnit timeUnit) {
      this.timeUnit = timeUnit;
   }

   /**
    * @return the time unit a timer measures in, or null for a plain counter
    */
   public TimeUnit getTimeUnit() {
      return timeUnit;
   }
}
