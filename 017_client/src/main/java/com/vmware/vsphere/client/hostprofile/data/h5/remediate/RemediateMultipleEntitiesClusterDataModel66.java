/*
 * Models a cluster for multi-entity remediation, with each of its hosts read into a
 * RemediateHostDataModel66 through a nested query. It reports whether those hosts require
 * customizations by passing them to HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

/**
 * Similar to RemediateMultipleEntitiesClusterDataModel <br>
 * but with some more information. <br>
 * See also {@link RemediateMultipleEntitiesClusterDataModel65}
 */
@QueryBinding("ClusterComputeResource")
public class RemediateMultipleEntitiesClusterDataModel66 extends RemediateMultipleEntitiesClusterDataModel {

   /**
    * One record per host on the cluster's host relationship.
    */
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public RemediateHostDataModel66[] remediateMultipleEntitiesDataInfos;

   /**
    * A null array short-circuits to false before the utility runs.
    */
   public boolean getEntityHasHostsWithRequiredCustomizations() {
      return remediateMultipleEntitiesDataInfos != null
            && HostProfileComplianceDataUtil.doesEntityHaveHostsWithCustomizationsRequired(remediateMultipleEntitiesDataInfos);
   }

}
