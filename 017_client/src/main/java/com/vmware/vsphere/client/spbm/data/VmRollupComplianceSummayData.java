/*
 * Summary for one VM: its rollup status as a string, a profile-mismatch flag, an optional oldest
 * check time and per-entity profile compliance results.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

import java.util.Calendar;

@Dto
public class VmRollupComplianceSummayData {
   public ManagedObjectReference vm;
   public String rollupComplianceStatus;
   public boolean profileMismatch;
   @optional
   public Calendar oldestCheckTime;
   public ProfileComplianceResultData[] entityComplianceResults;
}
