/*
 * Exposes the VirtualMachine property computedSdrsRuleVmDetails by passing the requested object
 * references to the query binding service and returning whatever SdrsRuleVmData it fetches.
 */
package com.vmware.vsphere.client.dscluster.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dscluster.model.configuration.SdrsRuleVmData;

import java.util.Collection;

public class DsClusterRulesPropertyProvider {

   private final QueryBindingService _queryBindingService;

   public DsClusterRulesPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @PropertyProvider("VirtualMachine/computedSdrsRuleVmDetails")
   public Collection<SdrsRuleVmData> getComputedSdrsRuleVmDetails(Collection<ManagedObjectReference> objects) {
      // Nothing is filtered or mapped here, so the result depends only on how the SdrsRuleVmData
      // binding is prepared.
      return _queryBindingService.prepare(SdrsRuleVmData.class).fetch(objects);
   }
}
