/*
 * Builds the NetFlow (IPFIX) details shown for a distributed switch by fetching a
 * DvsConfigNetFlowData binding for the switch and copying selected fields into a DvsConfigNetFlow.
 * The IPFIX capability gates everything, and the IPFIX config and the observation domain id are
 * copied only when they are present. The result is null when the fetch yields nothing or when the
 * switch does not report IPFIX support.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.netflow.model.DvsConfigNetFlow;
import com.vmware.vsphere.client.h5.network.dvs.netflow.model.DvsConfigNetFlowData;

public class DvsNetFlowPropertyProvider implements PropertyProviderBean {
   private QueryBindingService _queryBindingService;

   public DvsNetFlowPropertyProvider(QueryBindingService queryBindingService) {
      this._queryBindingService = queryBindingService;
   }

   /**
    * Exposed as the "netFlowDetails" property of both switch types, so callers get either a filled
    * model or null, never a half-built one for an unsupported switch.
    */
   @ModelMetadata(
      type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
      propertyNamespace = "dvswitchproperties",
      property = "netFlowDetails"
   )
   public DvsConfigNetFlow getDistributedSwitchNetFlowDetails(ManagedObjectReference dvsMor) {
      DvsConfigNetFlow dvsConfigNetFlow = new DvsConfigNetFlow();
      DvsConfigNetFlowData dvsNetFlowData = (DvsConfigNetFlowData)this._queryBindingService.prepare(DvsConfigNetFlowData.class).fetch(dvsMor);
      if (dvsNetFlowData == null) {
         return null;
      } else {
         // A null capability counts as unsupported and makes the method return null, even if an
         // IPFIX config was fetched.
         if (dvsNetFlowData.dvsIpfixCapability != null && dvsNetFlowData.dvsIpfixCapability.ipfixSupported) {
            dvsConfigNetFlow.ipfixV10Supported = dvsNetFlowData.dvsIpfixCapability.ipfixV10Supported;
            // Without an IPFIX config the timeouts, sampling rate, collector fields and
            // large-sampling flag keep their DvsConfigNetFlow defaults, while ipfixV10Supported
            // and switchIpAddress are still filled.
            if (dvsNetFlowData.ipfixConfig != null) {
               dvsConfigNetFlow.activeFlowTimeout = dvsNetFlowData.ipfixConfig.activeFlowTimeout;
               dvsConfigNetFlow.idleFlowTimeout = dvsNetFlowData.ipfixConfig.idleFlowTimeout;
               dvsConfigNetFlow.internalFlowsOnly = dvsNetFlowData.ipfixConfig.internalFlowsOnly;
               dvsConfigNetFlow.samplingRate = dvsNetFlowData.ipfixConfig.samplingRate;
               dvsConfigNetFlow.largeSamplingRateSupported = dvsNetFlowData.dvsIpfixCapability.largeSamplingRateSupported;
               if (dvsNetFlowData.ipfixConfig.collectorPort != null) {
                  dvsConfigNetFlow.collectorPort = dvsNetFlowData.ipfixConfig.collectorPort;
               }

               if (dvsNetFlowData.ipfixConfig.collectorIpAddress != null) {
                  dvsConfigNetFlow.collectorIpAddress = dvsNetFlowData.ipfixConfig.collectorIpAddress;
               }

               // The observation domain id is copied only for switches with IPFIX v10 support, so
               // on older switches it keeps its default even when the config holds a value.
               if (dvsNetFlowData.dvsIpfixCapability.ipfixV10Supported && dvsNetFlowData.ipfixConfig.observationDomainId != null) {
                  dvsConfigNetFlow.observationDomainId = dvsNetFlowData.ipfixConfig.observationDomainId;
               }
            }

            if (dvsNetFlowData.switchIpAddress != null) {
               dvsConfigNetFlow.switchIpAddress = dvsNetFlowData.switchIpAddress;
            }

            return dvsConfigNetFlow;
         } else {
            return null;
         }
      }
   }
}
