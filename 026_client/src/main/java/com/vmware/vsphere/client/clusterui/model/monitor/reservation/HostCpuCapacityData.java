/*
 * Exposes a host's CPU reservation figures by reaching through the parent compute resource to its
 * root resource pool, which every inherited getter uses. The host total comes from the compute
 * resource summary.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("HostSystem")
public class HostCpuCapacityData extends BaseCapacityData {

   @NestedQueryBinding
   @Relationship("HostSystem/parent")
   protected HostComputeResourceCpuCapacityData computeResource;

   /**
    * @return the total cpu capacity of the ESX host formatted.
    */
   public String getHostTotalCapacityFormatted() {
      return Util.getCpuFormatted(computeResource.totalCapacity);
   }

   @Override
   protected ResourcePoolCpuCapacityData getResourcePool() {
      return computeResource.resourcePool;
   }
}
