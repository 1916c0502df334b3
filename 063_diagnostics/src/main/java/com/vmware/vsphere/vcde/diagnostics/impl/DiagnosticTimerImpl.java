package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.ApiCallContextHolder;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Stopwatch;

/**
 * Timer started on creation; closing it adds the elapsed time, in the timer's unit (nanoseconds
 * for a unit without time), as a rate sample to the logger and, when it was made for an API, to
 * the current API call's context as "api_sampleName".
 */
public class DiagnosticTimerImpl implements DiagnosticTimer {

   private final String api;
   private final String sampleName;
   private final Unit unit;
   private final DiagnosticsLogger diagnosticsLogger;
   private final Stopwatch stopwatch = Stopwatch.createStarted();

   public DiagnosticTimerImpl(String sampleName, Unit unit, DiagnosticsLogger diagnosticsLogger) {
      this(null, sampleName, unit, diagnosticsLogger);
   }

   public DiagnosticTimerImpl(String api, String sampleName, Unit unit,
         DiagnosticsLogger diagnosticsLogger) {
      this.api = api;
      this.sampleName = sampleName;
      this.unit = unit;
      this.diagnosticsLogger = diagnosticsLogger;
   }

   @Override
   public void close() {
      stopwatch.stop();
      TimeUnit timeUnit = unit.getTimeUnit() == null ? TimeUnit.NANOSECONDS : unit.getTimeUnit();
      long elapsed = stopwatch.elapsed(timeUnit);
      diagnosticsLogger.addRateSample(sampleName, unit, elapsed);
      if (api != null) {
         ApiCallContextHolder.addRateSample(api + "_" + sampleName, unit, elapsed);
      }
   }
}
