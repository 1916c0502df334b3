// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

public interface RuleSet {
   public static class BulkCheckResult {
   }
   public static class CheckResult {
   }
   public static class RuleSetSpec {
   }
}
