/*
 * Host query binding for the profile settings view. It adds the associated profile summary, the
 * cluster reference and the isHostPartOfCMEnabledCluster flag, and exposes the inherited
 * compliance result as getHostProfileCompliance.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.AssociatedHostProfileSummaryData;

@QueryBinding("HostSystem")
public class H5HostProfileSettingsData extends HostProfileComplianceBaseData {
   @Property("HostSystem/associatedHostProfileSummary")
   public AssociatedHostProfileSummaryData associatedHostProfileSummary;

   /**
    * Boxed, so besides true and false it can hold null.
    */
   @Property("HostSystem/isHostPartOfCMEnabledCluster")
   public Boolean isHostPartOfCMEnabledCluster;

   @Property("HostSystem/cluster")
   public ManagedObjectReference cluster;

   public H5HostComplianceData getHostProfileCompliance() {
      return complianceResult;
   }
}
