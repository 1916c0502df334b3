package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Auxiliary data object needed in order to filter vms and get only those that
 * are located on one of the datastores related to the resource pool.
 */
@QueryBinding("AnyResourcePool")
public class ResourcePoolStorageVmData {
   /**
    * Every VM directly under the pool, before any datastore filtering.
    */
   @NestedQueryBinding
   @Relationship("AnyResourcePool/vm")
   public VmStorageReservationUsersData[] vms;

   /**
    * The datastores come from the pool's owning compute resource, not from the VMs themselves.
    */
   @NestedQueryBinding
   @Relationship( { "AnyResourcePool/owner", "AnyComputeResource/datastore" })
   public DatastoreStorageVmData[] datastoreArray;
}
