/*
 * Gathers a cluster's datastores, virtual disk items and root resource pool reference. The
 * datastores are the source of its storage totals, and the StorageCapacityData is created from
 * them once, on first request.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ClusterComputeResource")
public class ClusterStorageCapacityData extends BaseStorageCapacityData {

   @Property("ClusterComputeResource/resourcePool")
   public ManagedObjectReference resourcePool;
   
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/datastore")
   protected DatastoreCapacityData[] datastoreArray;
   
   @Property("ClusterComputeResource/clusterVirtualDisks")
   public VirtualDiskListItemData[] virtualDisks;
   
   @Override
   protected StorageCapacityData getCapacityData() {
      // Cached after the first call, so a later change to datastoreArray is not reflected.
      if(capacityData == null) {
         capacityData = new StorageCapacityData(datastoreArray);
      }
      return capacityData;
   }
}
