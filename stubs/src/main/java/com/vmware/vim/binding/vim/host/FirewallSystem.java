// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface FirewallSystem extends ManagedObject {
   FirewallInfo getFirewallInfo();
   void enableRuleset(String id);
   void disableRuleset(String id);
   void updateRuleset(String id, Ruleset.RulesetSpec spec);
}
