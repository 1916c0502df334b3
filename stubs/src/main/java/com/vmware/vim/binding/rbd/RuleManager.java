// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface RuleManager extends ManagedObject {
   ManagedObjectReference createRule(Rule.RuleMetadata ruleMetadata, Rule.RuleSpec ruleSpec);
   ManagedObjectReference createRuleWithTransform(Rule.RuleMetadata ruleMetadata, Rule.RuleSpec ruleSpec, String[] strings, Boolean arg3);
   void validateRule(Rule.RuleSpec ruleSpec);
   ManagedObjectReference findRule(String string);
   ManagedObjectReference[] retrieveRuleSetList();
   ManagedObjectReference[] getLiveRuleSetList();
   ManagedObjectReference[] getRuleList();
   RuleData[] retrieveRuleObjects();
   RuleManager.Attribute[] retrieveAttributeList();
   void activate(ManagedObjectReference managedObjectReference);
   ManagedObjectReference applyImageProfile(ManagedObjectReference[] managedObjectReferences, String string, String arg2, Boolean arg3);
   public static class Attribute extends DataObject {
      public String name;
      public String type;
   }
}
