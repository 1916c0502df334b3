package com.vmware.vsphere.client.perfstats;

/**
 * A performance metric: the name of a performance counter and the instance whose values are wanted
 * (an empty instance is the counter's aggregate over all instances).
 */
public class Metric {

   private final String counterName;
   private final String instance;

   public Metric(String counterName, String instance) {
      this.counterName = counterName;
      this.instance = instance;
   }

   public String getCounterName() {
      return counterName;
   }

   public String getInstance() {
      return instance;
   }
}
