// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class ComplianceResult extends DataObject {
   public Calendar checkTime;
   public ServerObjectRef entity;
   public ProfileId profile;
   public String complianceStatus;
   public boolean mismatch;
   public PolicyStatus[] violatedPolicies;
   public Exception[] errorCause;
   public ExtendedElementDescription info;
   public String getComplianceStatus() {
      return complianceStatus;
   }
   public Calendar getCheckTime() {
      return checkTime;
   }
   public enum ComplianceStatus {
      compliant, nonCompliant, notApplicable, outOfDate, unknown;
   }
}
