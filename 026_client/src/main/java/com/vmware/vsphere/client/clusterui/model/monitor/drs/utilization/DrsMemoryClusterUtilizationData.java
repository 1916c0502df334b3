/*
 * Cluster-level query binding whose only field is a nested query over the cluster's hosts, each
 * with its own VMs, giving the cluster, host and VM memory tree.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Wrapper class for DRS cluster memory utilization data
 */
@QueryBinding("ClusterComputeResource")
public class DrsMemoryClusterUtilizationData extends IdentifiableQueryBinding {
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public DrsMemoryHostUtilizationData[] hosts;
}
