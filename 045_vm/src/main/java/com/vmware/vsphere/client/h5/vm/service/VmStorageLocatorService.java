/*
 * Works out which vSAN datastores are remote to a given cluster. Each datastore id string is
 * turned into a managed object reference, and extra data for all of them is fetched in one bound
 * query. A datastore's provider is collected when the first non-null cluster on its list differs
 * from the given cluster.
 */
package com.vmware.vsphere.client.h5.vm.service;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.VsanDatastoreAdditionalData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper service which is able to calculate remote vsan datastores
 * based on their underlying clusters
 */
public class VmStorageLocatorService {
   private final QueryBindingService _queryBindingService;

   public VmStorageLocatorService(QueryBindingServiceFactory queryBindingServiceFactory) {
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   public Set<ManagedObjectReference> calculateRemoteVsanDatastores(
         ManagedObjectReference clusterComputeResource,
         Collection<Object> vsanDatastoresIds) {

      Collection<ManagedObjectReference> dsRefs = new ArrayList<>();
      // Each id is read through toString() and parsed as a serialized managed object reference.
      for (Object vsanDatastore : vsanDatastoresIds) {
         dsRefs.add(ManagedObjectUtil.stringToMoref(vsanDatastore.toString()));
      }
      Collection<VsanDatastoreAdditionalData> result =
            _queryBindingService.prepare(VsanDatastoreAdditionalData.class).fetch(dsRefs);

      // A set, so a provider reached through several datastores is kept once.
      Set<ManagedObjectReference> remoteVsanDatastores = new HashSet<>();
      for (VsanDatastoreAdditionalData vsanDatastoreAdditionalData : result) {
         // Only the first non-null cluster decides, because of the break. With clusters [null, c2,
         // c1] and the given cluster c1, c2 is seen first, so the datastore counts as remote. If
         // every entry is null, nothing is added.
         for (ManagedObjectReference clusterRef : vsanDatastoreAdditionalData.clusters) {
            if(clusterRef != null) {
               if(!clusterRef.equals(clusterComputeResource)) {
                  remoteVsanDatastores.add((ManagedObjectReference) vsanDatastoreAdditionalData.provider);
               }
               break;
            }
         }
      }

      return remoteVsanDatastores;
   }
}
