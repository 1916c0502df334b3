/*
 * Reads the total CPU from a host's parent compute resource, along with its root resource pool's
 * CPU reservation figures, for host capacity views.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ComputeResource")
public class HostComputeResourceCpuCapacityData {

   @Property("ComputeResource/summary/totalCpu")
   public long totalCapacity;
   
   @NestedQueryBinding
   @Relationship("ComputeResource/resourcePool")
   public ResourcePoolCpuCapacityData resourcePool;
}
