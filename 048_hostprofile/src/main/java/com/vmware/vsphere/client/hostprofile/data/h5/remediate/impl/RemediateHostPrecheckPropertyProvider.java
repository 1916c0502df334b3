/*
 * Serves the HostSystem/hostPrecheckResultData property by binding a batch of host references to
 * HostPrecheckResultData through a query binding service obtained once at construction.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostPrecheckResultData;

import java.util.Collection;

/**
 * Property provider for pre check remediate actions.
 */
public final class RemediateHostPrecheckPropertyProvider {

   private final QueryBindingService _queryBindingService;

   public RemediateHostPrecheckPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   @PropertyProvider("HostSystem/hostPrecheckResultData")
   public Collection<HostPrecheckResultData> getHostPrecheckResultData(Collection<ManagedObjectReference> objects) {
      // One prepared binding fetches all the given objects in a single call rather than querying
      // each host separately.
      return _queryBindingService.prepare(HostPrecheckResultData.class).fetch(objects);
   }

}
