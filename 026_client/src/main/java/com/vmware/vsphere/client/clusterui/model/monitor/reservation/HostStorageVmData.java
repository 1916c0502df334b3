/*
 * Collects a host's VMs and its datastores, each with its own VM rows, for host-level storage
 * reservation views.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostSystem")
public class HostStorageVmData {
   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   public VmStorageReservationUsersData[] vms;
   
   @NestedQueryBinding
   @Relationship("HostSystem/datastore")
   public DatastoreStorageVmData[] datastoreArray;
}
