// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class VsanInternalSystem {
   public static class NewPolicyBatch {
   }
   public static class PolicyChangeBatch {
   }
   public static class PolicyCost {
   }
   public static class PolicySatisfiability {
   }
}
