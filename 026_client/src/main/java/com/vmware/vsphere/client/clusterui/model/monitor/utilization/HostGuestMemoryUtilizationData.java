/*
 * Binds a HostSystem query to guest memory figures by fetching the host's root resource pool as a
 * nested binding and exposing it to the inherited getters through resourcePool().
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostSystem")
public class HostGuestMemoryUtilizationData extends ComputeResourceGuestUtilizationData {
   @NestedQueryBinding
   @Relationship("HostSystem/rootRp")
   protected ResourcePoolGuestMemoryQuickStats _resourcePool;

   @Override
   protected ResourcePoolGuestMemoryQuickStats resourcePool() {
      return _resourcePool;
   }
}
