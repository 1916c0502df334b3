/*
 * Nested binding for a resource pool's CPU usage and demand quick stats. Both are boxed Longs, so
 * callers test them for null before use.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ResourcePool")
public class ResourcePoolCpuQuickStats {
   @Property("ResourcePool/summary/quickStats/overallCpuUsage")
   public Long consumedCpu;

   @Property("ResourcePool/summary/quickStats/overallCpuDemand")
   public Long activeCpu;
}
