/*
 * Host profile query that collects precheck availability data for each host attached to the
 * profile.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostProfile")
public class HostProfilePrecheckAvailabilityData {
   /**
    * Nested HostSystem query over the profile's host relationship.
    */
   @NestedQueryBinding
   @Relationship("HostProfile/host")
   public HostPrecheckAvailabilityData[] precheckAvailabilityData;
}
