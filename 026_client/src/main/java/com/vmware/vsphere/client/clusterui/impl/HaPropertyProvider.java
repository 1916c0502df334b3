/*
 * Supplies the heartbeat datastores of a cluster. It reads the cluster's HA advanced runtime info
 * and maps each heartbeat datastore to the hosts that use it. It then fetches
 * HeartbeatDatastoreData for those datastores and attaches each one's host list. The result is
 * wrapped as a one-element collection holding an array.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.cluster.DasAdvancedRuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.clusterui.model.services.HeartbeatDatastoreData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public final class HaPropertyProvider {

   private final QueryBindingService _queryBindingService;
   
   public HaPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }
   
   /**
    * Only the first cluster of the input is read. The returned collection always has exactly one
    * element, an array that may be empty.
    */
   @PropertyProvider(value = "ClusterComputeResource/heartbeatDatastores")
   public Collection<HeartbeatDatastoreData[]> getHeartbeatDatastores(Collection<ManagedObjectReference> clusters)
         throws Exception {
      // Both null and empty inputs are rejected before any managed object is touched.
      if (CollectionUtils.isEmpty(clusters)) {
         throw new IllegalArgumentException("Clusters collection argument cannot be null or empty.");
      }
      ManagedObjectReference clusterRef = clusters.iterator().next();
      ClusterComputeResource cluster = (ClusterComputeResource)
                       ManagedObjectUtil.getManagedObject(clusterRef);
      
      DasAdvancedRuntimeInfo.HeartbeatDatastoreInfo[] datastoreInfos = 
         cluster.retrieveDasAdvancedRuntimeInfo().getHeartbeatDatastoreInfo();
      // When there is no heartbeat info, the result is a single empty array rather than an empty
      // collection.
      if(datastoreInfos == null) {
         return Collections.singleton(new HeartbeatDatastoreData[0]);
      }
      
      // The keys are the datastore objects, which also form the key set passed to the fetch below.
      // A datastore listed twice keeps the hosts of its last entry.
      Map<Object, ManagedObjectReference[]> datastoresToHosts = 
            new HashMap<Object, ManagedObjectReference[]>();
      for (DasAdvancedRuntimeInfo.HeartbeatDatastoreInfo datastoreInfo : datastoreInfos) {
         datastoresToHosts.put(datastoreInfo.getDatastore(), datastoreInfo.getHosts());
      }
      
      Collection<HeartbeatDatastoreData> heartbeatDatastoresData = 
            _queryBindingService.prepare(HeartbeatDatastoreData.class)
                                .fetch(datastoresToHosts.keySet());
      
      // Each fetched item is matched back to its hosts through its provider field, which is looked
      // up among those datastore keys.
      for (HeartbeatDatastoreData heartbeatDatastoreData : heartbeatDatastoresData) {
         heartbeatDatastoreData.accessibleAndMountedHosts = 
               Arrays.asList(datastoresToHosts.get(heartbeatDatastoreData.provider));
      }
      
      return Collections.singleton(
               heartbeatDatastoresData.toArray(new HeartbeatDatastoreData[] {}));
   }
   
}
