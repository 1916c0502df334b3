/*
 * Compliance view of one VM: its reference, name, template flag, optional VM-level result and
 * optional list of per-disk results.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

import java.util.ArrayList;

public class ProfileVmComplianceData {
   public ManagedObjectReference vm;
   public String vmName;
   public boolean isTemplate = false;
   @optional
   public ComplianceResult vmComplianceResult;
   /**
    * Starts false, as isTemplate does.
    */
   public boolean isHomeProfileUnknownComplianceStatus = false;
   @optional
   public ArrayList<ProfileVmDiskComplianceData> diskComplianceResults;
}
