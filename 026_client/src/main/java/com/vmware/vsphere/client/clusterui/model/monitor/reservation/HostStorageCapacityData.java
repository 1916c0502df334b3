/*
 * Reads a host's datastores and virtual disk items, and creates its StorageCapacityData from the
 * datastores once, on the first getter call.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostSystem")
public class HostStorageCapacityData extends BaseStorageCapacityData {
   
   @NestedQueryBinding
   @Relationship("HostSystem/datastore")
   protected DatastoreCapacityData[] datastoreArray;
   
   @Property("HostSystem/hostVirtualDisks")
   public VirtualDiskListItemData[] virtualDisks; 
   
   @Override
   protected StorageCapacityData getCapacityData() {
      // Reused afterwards; the inherited capacityData field is what makes this lazy.
      if(capacityData == null) {
         capacityData = new StorageCapacityData(datastoreArray);
      }
      return capacityData;
   }
}
