/*
 * Serves the HostSystem/hostPrecheckResultData property. It asks the query binding service,
 * obtained once at construction, to fetch HostPrecheckResultData for the requested host
 * references.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;

public final class RemediateHostPrecheckPropertyProvider {

   private final QueryBindingService _queryBindingService;

   public RemediateHostPrecheckPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Hands the whole collection to one fetch call rather than querying host by host.
    */
   @PropertyProvider("HostSystem/hostPrecheckResultData")
   public Collection<HostPrecheckResultData> getHostPrecheckResultData(Collection<ManagedObjectReference> objects) {
      return _queryBindingService.prepare(HostPrecheckResultData.class).fetch(objects);
   }

}
