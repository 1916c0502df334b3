/*
 * Holds one datastore's accessibility flag, capacity and free space as read from its summary and
 * info.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("Datastore")
public class DatastoreCapacityData {

   @Property("Datastore/summary/accessible")
   public boolean accessible;
   
   @Property("Datastore/summary/capacity")
   public long capacity;

   @Property("Datastore/info/freeSpace")
   public long freeSpace;
}
