/*
 * Storage capacity model for a ResourcePool. It reaches the datastores of the pool's owner compute
 * resource through a two-step relationship and also binds the pool's virtual disk list. The totals
 * are delegated to a lazily built StorageCapacityData.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ResourcePool")
public class ResourcePoolStorageCapacityData extends BaseStorageCapacityData {
   @NestedQueryBinding
   @Relationship( { "ResourcePool/owner", "AnyComputeResource/datastore" })
   protected DatastoreCapacityData[] datastoreArray;

   @Property("ResourcePool/rpVirtualDisks")
   public VirtualDiskListItemData[] virtualDisks;

   @Override
   protected StorageCapacityData getCapacityData() {
      // Built on the first call and then reused, so a datastoreArray assigned later is not picked
      // up.
      if (capacityData == null) {
         capacityData = new StorageCapacityData(datastoreArray);
      }
      return capacityData;
   }
}
