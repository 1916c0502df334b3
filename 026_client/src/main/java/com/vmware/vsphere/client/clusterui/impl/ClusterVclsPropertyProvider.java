/*
 * Supplies the ClusterComputeResource/vclsRestrictedDatastores property. It reads the cluster's
 * system-VM restricted datastores and maps each reference to ClusterVclsDatastoresData through one
 * query binding service, obtained at construction and reused for every call.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.clusterui.model.configuration.ClusterVclsDatastoresData;

import java.util.Arrays;
import java.util.Collection;

public class ClusterVclsPropertyProvider {
   private final QueryBindingService _queryBindingService;

   public ClusterVclsPropertyProvider(final QueryBindingServiceFactory queryBindingServiceFactory) {
      // The service is obtained once here and shared by all later property requests.
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   @PropertyProvider("ClusterComputeResource/vclsRestrictedDatastores")
   public ClusterVclsDatastoresData[] getVclsRestrictedDatastores(
         final ManagedObjectReference clusterMoRef) throws Exception {

      // Get underlying managed object
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
            .getManagedObject(clusterMoRef);

      // A null reference array from the server yields an empty array rather than null.
      ManagedObjectReference[] restrictedDatastores = cluster.getSystemVMsRestrictedDatastores();

      if (restrictedDatastores != null) {
         // All restricted datastores are fetched in one batch query.
         Collection<ClusterVclsDatastoresData> result = _queryBindingService
               .prepare(ClusterVclsDatastoresData.class).fetch(Arrays.asList(restrictedDatastores));

         return result.toArray(new ClusterVclsDatastoresData[0]);
      } else {
         return new ClusterVclsDatastoresData[0];
      }
   }
}
