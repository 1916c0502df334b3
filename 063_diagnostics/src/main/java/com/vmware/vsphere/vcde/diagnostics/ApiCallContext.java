package com.vmware.vsphere.vcde.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is known of the API call a thread is serving: the API's name, the operation id, and the
 * rate samples taken while serving it.
 */
public class ApiCallContext {

   private final String apiName;
   private final String opId;
   private final Map<String, Long> samples = new LinkedHashMap<String, Long>();

   public ApiCallContext(String apiName, String opId) {
      this.apiName = apiName;
      this.opId = opId;
   }

   public String getApiName() {
      return apiName;
   }

   public String getOpId() {
      return opId;
   }

   /**
    * Adds the value to the total of the sample, kept under the sample's suffixed key.
    */
   public synchronized void addRateSample(String name, Unit unit, long value) {
      String key = DiagnosticJsonValueBuilder.getKey(name, unit);
      Long total = samples.get(key);
      samples.put(key, total == null ? value : total + value);
   }

   public synchronized Map<String, Long> getSamples() {
      return new LinkedHashMap<String, Long>(samples);
   }

   @Override
   public String toString() {
      return apiName + " opId=" + opId + " " + getSamples();
   }
}
