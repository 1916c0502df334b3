package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;

/**
 * Bean that registers diagnostic value providers with the collector (which dumps them as JSON and
 * exposes them as MBeans once its domain is set).
 */
public class DiagnosticsValueInitializer {

   private final DiagnosticsValueCollector collector = DiagnosticsValueCollector.getInstance();

   public void registerValueProvider(DiagnosticValueProvider provider) {
      collector.register(provider);
   }
}
