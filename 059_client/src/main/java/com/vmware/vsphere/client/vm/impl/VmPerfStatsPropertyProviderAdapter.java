/*
 * Exposes VirtualMachine performance metrics as queryable properties, currently one:
 * memoryOverheadReservation, backed by the "overheadMax" metric. The static map of property names
 * to metrics is filled at class load and handed to the superclass constructor, and
 * getProvidedTypeInfos advertises the same map's keys as the VirtualMachine type's properties.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vsphere.client.perfstats.Metric;
import com.vmware.vsphere.client.perfstats.PerfStatsPropertyProviderAdapter;
import com.vmware.vsphere.client.perfstats.PerformanceManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles the registering of the VirtualMachine performance metrics properties with PerformanceManager.
 */
public class VmPerfStatsPropertyProviderAdapter extends PerfStatsPropertyProviderAdapter {

   private final static String PROP_MEMORY_OVERHEAD_RESERVATION = "memoryOverheadReservation";
   
   private final static Metric METRIC_MEMORY_OVERHEAD_RESERVATION = new Metric("overheadMax", "");
      
   /**
    * Keys are the property names clients request; values are the metrics supplying them.
    */
   private final static Map<String, Metric> METRICS_BY_PROP;

   static {

      METRICS_BY_PROP = new HashMap<>();
      
      METRICS_BY_PROP.put(PROP_MEMORY_OVERHEAD_RESERVATION, METRIC_MEMORY_OVERHEAD_RESERVATION);
   }

   public VmPerfStatsPropertyProviderAdapter(DataServiceExtensionRegistry registry, PerformanceManagerService perfManager) {
      super(registry, perfManager, METRICS_BY_PROP);
   }
   
   @Override
   protected TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();

      typeInfo.type = VirtualMachine.class.getSimpleName();
      // Because the property list comes from the map's keys, adding one entry to METRICS_BY_PROP
      // publishes a new property without changing this method.
      Set<String> props = METRICS_BY_PROP.keySet();
      typeInfo.properties = props.toArray(new String[props.size()]);

      return new TypeInfo[] { typeInfo };
   }
}
