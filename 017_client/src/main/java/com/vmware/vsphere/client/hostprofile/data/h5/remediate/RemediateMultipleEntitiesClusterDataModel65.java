/*
 * Models a cluster for multi-entity remediation. It binds the cluster's hp reference and a nested
 * query over the cluster's hosts, each read into a RemediateHostDataModel65. From those host
 * records it reports whether any require customizations, leaving that test to
 * HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

/**
 * Similar to RemediateMultipleEntitiesClusterDataModel<br>
 * but with some more information.<br>
 * See also {@link RemediateMultipleEntitiesClusterDataModel66}
 */
@QueryBinding("ClusterComputeResource")
public class RemediateMultipleEntitiesClusterDataModel65 extends
        RemediateMultipleEntitiesClusterDataModel {

   /**
    * Filled from the cluster's hp property as a managed object reference.
    */
   @Property("ClusterComputeResource/hp")
   public ManagedObjectReference hp;

   /**
    * Each related host is read by a nested query into its own record.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public RemediateHostDataModel65[] remediateMultipleEntitiesDataInfos;

   /**
    * Returns false when no host array was filled, so the utility is never called with null.
    */
   public boolean getEntityHasHostsWithRequiredCustomizations() {
      return remediateMultipleEntitiesDataInfos != null
            && HostProfileComplianceDataUtil.doesEntityHaveHostsWithCustomizationsRequired(remediateMultipleEntitiesDataInfos);
   }
}
