/*
 * Query binding for a cluster that loads the cluster's attached host profile and, through a nested
 * query over its host relationship, one ClusterHostProfileHostData entry per host. It derives the
 * cluster's compliance counts from those entries.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostProfileComplianceCount;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding("ClusterComputeResource")
public class ClusterHostProfileComplianceDetails extends IdentifiableQueryBinding {
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public ClusterHostProfileHostData[] clusterHostProfileHostData;

   @Property("ClusterComputeResource/associatedHostProfile")
   public ManagedObjectReference associatedHostProfile;


   /**
    * The counts are recomputed by HostProfileComplianceDataUtil from the loaded host array on
    * every call, so they reflect only what the query returned and this class keeps no result.
    */
   public HostProfileComplianceCount getHostProfileComplianceCount() {
      return HostProfileComplianceDataUtil.getHostProfileComplianceCount(clusterHostProfileHostData);
   }
}
