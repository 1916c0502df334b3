/*
 * Extends the host profile model with its associated hosts, read as RemediateHostDataModel66
 * records by a nested query. It flags whether those hosts need customizations by delegating to
 * HostProfileComplianceDataUtil.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

/**
 * Similar to RemediateMultipleEntitiesHostProfileDataModel. <br>
 * See also {@link RemediateMultipleEntitiesHostProfileDataModel65}
 */
@QueryBinding("HostProfile")
public class RemediateMultipleEntitiesHostProfileDataModel66 extends
      RemediateMultipleEntitiesHostProfileDataModel {

   /**
    * One record per host in the profile's associatedHosts relationship.
    */
   @NestedQueryBinding
   @Relationship("HostProfile/associatedHosts")
   public RemediateHostDataModel66[] remediateMultipleEntitiesDataInfos;

   /**
    * The null check keeps a missing host array from reaching the utility; that case reads as
    * false.
    */
   public boolean getEntityHasHostsWithRequiredCustomizations() {
      return remediateMultipleEntitiesDataInfos != null
            && HostProfileComplianceDataUtil.doesEntityHaveHostsWithCustomizationsRequired(remediateMultipleEntitiesDataInfos);
   }

}
