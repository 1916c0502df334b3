/*
 * Pairs a disk's name with its compliance result, which is optional and may be null.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vise.core.model.annotation.optional;

public class ProfileVmDiskComplianceData {
   public String diskName;
   @optional
   public ComplianceResult diskComplianceResult;
}
