/*
 * Portlet data for one host: it reads the host's profile compliance result and its associated host
 * profile. getComplianceData turns the raw compliance result into an H5HostComplianceData for
 * display.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.profile.ComplianceResult;

@QueryBinding("HostSystem")
public class HostProfilePortletData {

   @Property("HostSystem/hostProfileCompliance")
   private transient ComplianceResult hostProfileCompliance;
   
   /**
    * Filled as a nested query over the host's associatedHostProfile relationship.
    */
   @NestedQueryBinding
   @Relationship("HostSystem/associatedHostProfile")
   public HostProfileData associatedHostProfileData;
   
   /**
    * Copies the status and check time from the vim compliance result into the H5 compliance type.
    */
   public H5HostComplianceData getComplianceData() {
      // Returns null when the host has no compliance result, so callers must check for null before
      // reading the data.
      if (hostProfileCompliance==null) {
         return null;
      }
      
      final H5HostComplianceData data = new H5HostComplianceData(
         hostProfileCompliance.getComplianceStatus(),
         hostProfileCompliance.getCheckTime(),
         hostProfileCompliance.getComplianceStatus()
      );
      
      return data;
   }
}
