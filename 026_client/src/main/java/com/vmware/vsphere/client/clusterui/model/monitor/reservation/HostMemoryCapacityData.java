/*
 * Exposes a host's memory reservation figures through the parent compute resource's root resource
 * pool, which every inherited getter uses. The host total is formatted as bytes, unlike the
 * cluster memory total, which is formatted as MB.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.clusterui.util.Util;

@QueryBinding("HostSystem")
public class HostMemoryCapacityData extends BaseCapacityData {

   @NestedQueryBinding
   @Relationship("HostSystem/parent")
   protected HostComputeResourceMemoryCapacityData computeResource;

   /**
    * @return the total memory capacity of the ESX host formatted.
    */
   public String getHostTotalCapacityFormatted() {
      return Util.getBytesMemoryFormatted(computeResource.totalCapacity);
   }

   @Override
   protected ResourcePoolMemoryCapacityData getResourcePool() {
      return computeResource.resourcePool;
   }
}
