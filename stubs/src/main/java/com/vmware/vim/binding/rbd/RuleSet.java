// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface RuleSet extends ManagedObject {
   RuleSet.RuleSetSpec getSpec();
   RuleSet.BulkCheckResult[] getComplianceCheckResult(String token);
   RuleSet.CheckResult[] mappingComplianceCheck(ManagedObjectReference host);
   ManagedObjectReference bulkMappingComplianceCheck(ManagedObjectReference[] hosts);
   ManagedObjectReference bulkRemediateMapping(RuleSet.BulkCheckResult[] bulkCheckResults);
   public static class BulkCheckResult extends DataObject {
      public RuleSet.CheckResult[] checkResult;
      public ManagedObjectReference host;

      public BulkCheckResult() {
      }

      public BulkCheckResult(RuleSet.CheckResult[] checkResult, ManagedObjectReference host) {
         this.checkResult = checkResult;
         this.host = host;
      }
   }
   public static class CheckResult extends DataObject {
      public ManagedObjectReference expectedItem;
      public ManagedObjectReference currentItem;
   }
   public static class RuleSetSpec extends DataObject {
      public ManagedObjectReference[] ruleList;
      public ManagedObjectReference[] getRuleList() {
         return ruleList;
      }
   }
}
