/*
 * Serves the system traffic view of a distributed switch. It fetches the switch data once through
 * a query binding and hands that same result to the parser's three static helpers, which build the
 * list, overview and meter parts.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficViewData;

public class DvsSystemTrafficViewPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public DvsSystemTrafficViewPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "systemTrafficViewData")
   public DvsSystemTrafficViewData getSystemTrafficViewData(ManagedObjectReference ref) {
      // The fetch result may be null, and each parser helper then returns a default-filled part,
      // so the result object always has all three parts set.
      DvsSystemTrafficQueryBinding retrievedData =
            _queryBindingService.prepare(DvsSystemTrafficQueryBinding.class).fetch(ref);
      DvsSystemTrafficViewData result = new DvsSystemTrafficViewData();
      result.listData =
            DvsSystemTrafficViewPropertyParser.getSystemTrafficListData(retrievedData);
      result.overviewData =
            DvsSystemTrafficViewPropertyParser.getSystemTrafficOverviewData(retrievedData);
      result.meterData =
            DvsSystemTrafficViewPropertyParser.getSystemTrafficMeterData(retrievedData);

      return result;
   }

}
