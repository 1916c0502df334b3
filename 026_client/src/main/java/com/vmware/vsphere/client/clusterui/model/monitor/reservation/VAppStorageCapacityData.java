/*
 * Storage capacity model for a VirtualApp. It gets the datastores of the vApp owner's compute
 * resource and binds its virtual disks. Totals are wrapped in a StorageCapacityData that is built
 * once.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("VirtualApp")
public class VAppStorageCapacityData extends BaseStorageCapacityData {
   @NestedQueryBinding
   @Relationship( { "VirtualApp/owner", "AnyComputeResource/datastore" })
   transient DatastoreCapacityData[] datastoreArray;

   @Property("VirtualApp/vAppVirtualDisks")
   public VirtualDiskListItemData[] virtualDisks;

   @Override
   protected StorageCapacityData getCapacityData() {
      // Created on first use, then cached in the inherited capacityData field.
      if (capacityData == null) {
         capacityData = new StorageCapacityData(datastoreArray);
      }
      return capacityData;
   }
}
