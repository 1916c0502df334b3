/*
 * Defines one derived boolean property for cluster objects, isDrs2Enabled, computed from the
 * drs2Enablement and drsMemoryMetricConfigurable source values, and hands it to the adapter base
 * through getDerivedPropertyInfos and getType.
 */
package com.vmware.vsphere.client.cluster.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vsphere.client.data.util.DerivedPropertyProviderAdapterBase;

import java.util.Map;

public class ClusterDerivedPropertyProvider extends DerivedPropertyProviderAdapterBase {

   private final String DRS_2_ENABLEMENT_PROP = "drs2Enablement";
   private final String DRS_MEMORY_METRIC_CONFIGURABLE_PROP = "drsMemoryMetricConfigurable";

   /**
    * The string array lists the source properties the computation reads back from its map.
    */
   private final CompleteDerivedPropertyInfo DRS_2_ENABLED =
         new CompleteDerivedPropertyInfo("isDrs2Enabled", new String[] { DRS_2_ENABLEMENT_PROP,
               DRS_MEMORY_METRIC_CONFIGURABLE_PROP }, new DerivedPropertyComputation() {

            @Override
            public Object compute(Map<String, Object> sourceProperties) {
               // A null map yields false instead of throwing.
               if (sourceProperties == null) {
                  return false;
               }

               // DRS2 is enabled if "drs2Enablement" is true and
               // "drsMemoryMetricConfigurable" is not true
               Boolean memoryMetricConfigurable = (Boolean) getPropertyValue(sourceProperties,
                     DRS_MEMORY_METRIC_CONFIGURABLE_PROP);
               // This check runs first, so it overrides enablement: with both values true the
               // result is false.
               if (Boolean.TRUE.equals(memoryMetricConfigurable)) {
                  return false;
               }

               Boolean drs2Enablement = (Boolean) getPropertyValue(sourceProperties,
                     DRS_2_ENABLEMENT_PROP);
               // A missing or null drs2Enablement also yields false.
               return Boolean.TRUE.equals(drs2Enablement);
            }
         });

   public ClusterDerivedPropertyProvider(DataServiceExtensionRegistry dser) {
      super(dser);
   }

   @Override
   protected CompleteDerivedPropertyInfo[] getDerivedPropertyInfos() {
      return new CompleteDerivedPropertyInfo[] { DRS_2_ENABLED };
   }

   @Override
   protected String getType() {
      // Uses the unqualified name, "ClusterComputeResource", as the type key.
      return ClusterComputeResource.class.getSimpleName();
   }
}
