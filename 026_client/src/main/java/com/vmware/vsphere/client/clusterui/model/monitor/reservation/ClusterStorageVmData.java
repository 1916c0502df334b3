/*
 * Collects a cluster's VMs and its datastores, each datastore carrying its own VM rows, as inputs
 * for per-VM storage reservation views.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ClusterComputeResource")
public class ClusterStorageVmData {

   @NestedQueryBinding
   @Relationship("ClusterComputeResource/vm")
   public VmStorageReservationUsersData[] vms;
   
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/datastore")
   public DatastoreStorageVmData[] datastoreArray;
}
