/*
 * Reads the total memory from a host's parent compute resource, along with its root resource
 * pool's memory reservation figures, for host capacity views.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ComputeResource")
public class HostComputeResourceMemoryCapacityData {

   @Property("ComputeResource/summary/totalMemory")
   public long totalCapacity;
   
   @NestedQueryBinding
   @Relationship("ComputeResource/resourcePool")
   public ResourcePoolMemoryCapacityData resourcePool;
}
