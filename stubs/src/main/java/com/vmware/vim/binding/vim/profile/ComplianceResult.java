// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

public class ComplianceResult {
   public static class ComplianceFailure {
      public static class ComplianceFailureValues {
      }
   }
   public enum Status {
      compliant, nonCompliant, unknown, running;
   }
}
