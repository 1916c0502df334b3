// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.compliance;

public class ComplianceResult {
   public enum ComplianceStatus {
      compliant, nonCompliant, notApplicable, outOfDate, unknown;
   }
}
