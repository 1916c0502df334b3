package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.HostProfileComplianceSummaryData;

/**
 * Contains the common host profile information for remediating<br>
 * multiple entities. For more information, please check the subclasses<br>
 * RemediateMultipleEntitiesHostProfileDataModel65 and<br>
 * RemediateMultipleEntitiesHostProfileDataModel66
 */
@QueryBinding("HostProfile")
public class RemediateMultipleEntitiesHostProfileDataModel {

   @Property("HostProfile/name")
   public String entityName;

   /**
    * Subclasses add the per-host array that the customization check reads.
    */
   @Property("HostProfile/hostComplianceSummary")
   public HostProfileComplianceSummaryData hostProfileComplianceSummaryData;

}
