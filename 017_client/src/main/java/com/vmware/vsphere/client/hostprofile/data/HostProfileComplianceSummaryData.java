/*
 * Holds counts of attached, compliant, non-compliant and unknown-compliance hosts for a host
 * profile.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostProfileComplianceSummaryData {
   public int attachedHostCount;
   public int compliantHostCount;
   public int nonCompliantHostCount;
   public int unknownCompliantHostCount;
}
