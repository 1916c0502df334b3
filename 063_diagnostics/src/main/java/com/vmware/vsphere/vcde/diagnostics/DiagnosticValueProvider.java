package com.vmware.vsphere.vcde.diagnostics;

import org.json.JSONObject;

/**
 * A source of diagnostic values, dumped as JSON and exposed as an MBean by the
 * DiagnosticsValueCollector it is registered with.
 */
public interface DiagnosticValueProvider {

   /**
    * @return the provider's name, colon-separated parts ("type:instance:...") without commas
    */
   String getProviderName();

   /**
    * @return the current values, keyed by metric name
    */
   JSONObject getProviderValues();
}
