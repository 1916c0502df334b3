package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * This class holds quick stats data for resources in a resource pool - consumed and overhead memory.
 */
@QueryBinding("ResourcePool")
public class ResourcePoolMemoryQuickStats {

   /**
    * Primitive longs, so a quick stat with no value reads as 0 rather than null.
    */
   @Property("ResourcePool/summary/quickStats/hostMemoryUsage")
   public long consumedMemory;

   @Property("ResourcePool/summary/quickStats/consumedOverheadMemory")
   public long overheadMemory;
}
