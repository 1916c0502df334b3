// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface RuleManager extends ManagedObject {
   ManagedObjectReference createRule(Rule.RuleMetadata ruleMetadata, Rule.RuleSpec ruleSpec);
   ManagedObjectReference createRuleWithTransform(Rule.RuleMetadata ruleMetadata, Rule.RuleSpec ruleSpec, String[] imageProfiles, Boolean skipImageProfileSignatureCheck);
   void validateRule(Rule.RuleSpec ruleSpec);
   ManagedObjectReference findRule(String name);
   ManagedObjectReference[] retrieveRuleSetList();
   ManagedObjectReference[] getLiveRuleSetList();
   ManagedObjectReference[] getRuleList();
   RuleData[] retrieveRuleObjects();
   RuleManager.Attribute[] retrieveAttributeList();
   void activate(ManagedObjectReference workingSet);
   ManagedObjectReference applyImageProfile(ManagedObjectReference[] hosts, String imageProfileName, String arg2, Boolean skipImageProfileSignatureCheck);
   public static class Attribute extends DataObject {
      public String name;
      public String type;
   }
}
