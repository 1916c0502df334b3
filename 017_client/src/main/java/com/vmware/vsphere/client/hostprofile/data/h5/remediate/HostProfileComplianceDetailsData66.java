/*
 * Compliance details variant that also reads the host's complianceResult66 property.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;

@QueryBinding("HostSystem")
public class HostProfileComplianceDetailsData66 extends HostProfileComplianceDetailsData {
   /**
    * Filled from HostSystem/complianceResult66 alongside the inherited remediation fields.
    */
   @Property("HostSystem/complianceResult66")
   public H5HostComplianceData complianceResult;
}
