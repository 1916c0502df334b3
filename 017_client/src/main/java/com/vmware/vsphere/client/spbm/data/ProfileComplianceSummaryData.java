/*
 * Counts of compliant, non-compliant and unknown-compliance entities, each starting at zero.
 */
package com.vmware.vsphere.client.spbm.data;

public class ProfileComplianceSummaryData {
   public int compliantEntitiesCount = 0;
   public int nonCompliantEntitiesCount = 0;
   public int unknownComplianceEntitiesCount = 0;
}
