/*
 * Cluster-level query that collects precheck availability data for each host in the cluster.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ClusterComputeResource")
public class ClusterPrecheckAvailabilityData {
   /**
    * Each element is a nested HostSystem query reached through the cluster's host relationship.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public HostPrecheckAvailabilityData[] precheckAvailabilityData;
}
