/*
 * Query binding for a cluster that mirrors the newer compliance details but loads its hosts as
 * ClusterHostProfileHostLegacyData entries, which read the older compliance result property, next
 * to the cluster's attached profile.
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
public class ClusterHostProfileComplianceDetailsLegacy extends IdentifiableQueryBinding {
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public ClusterHostProfileHostLegacyData[] clusterHostProfileHostData;

   @Property("ClusterComputeResource/associatedHostProfile")
   public ManagedObjectReference associatedHostProfile;


   /**
    * Passes the legacy host array to the same utility the newer binding uses, so each call
    * recounts from whatever host entries the nested query loaded.
    */
   public HostProfileComplianceCount getHostProfileComplianceCount() {
      return HostProfileComplianceDataUtil.getHostProfileComplianceCount(clusterHostProfileHostData);
   }
}
