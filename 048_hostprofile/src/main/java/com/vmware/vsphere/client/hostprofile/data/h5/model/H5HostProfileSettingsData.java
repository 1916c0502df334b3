/*
 * Query-bound HostSystem value object. The data service loads the associated host profile summary
 * into it, and it exposes the compliance result inherited from HostProfileComplianceBaseData.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.AssociatedHostProfileSummaryData;

/**
 * The value object containing data required for binding hostprofile object model (HostSystem-part).
 *
 */
@QueryBinding("HostSystem")
public class H5HostProfileSettingsData extends HostProfileComplianceBaseData {
   @Property("HostSystem/associatedHostProfileSummary")
   public AssociatedHostProfileSummaryData associatedHostProfileSummary;

   /**
    * Returns the inherited complianceResult field unchanged.
    */
   public H5HostComplianceData getHostProfileCompliance() {
      return complianceResult;
   }
}
