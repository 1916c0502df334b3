// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

public interface WorkingRuleSet extends RuleSet {
   RuleSet.RuleSetSpec retrieveSpec();
   void update(RuleSet.RuleSetSpec ruleSetSpec);
}
