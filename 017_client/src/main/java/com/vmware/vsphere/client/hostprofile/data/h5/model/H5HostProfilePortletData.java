/*
 * Host query binding for the profile portlet. It adds the associated host profile as a nested
 * binding and exposes the inherited compliance result through getComplianceData.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostSystem")
public class H5HostProfilePortletData extends HostProfileComplianceBaseData {

   @NestedQueryBinding
   @Relationship("HostSystem/associatedHostProfile")
   public HostProfileData associatedHostProfileData;

   public H5HostComplianceData getComplianceData() {
      return complianceResult;
   }
}
