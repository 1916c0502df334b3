// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Rule extends ManagedObject {
   void updateMetadata(Rule.RuleMetadata ruleMetadata);
   void updateSpec(Rule.RuleSpec ruleSpec, Boolean force);
   ManagedObjectReference updateSpecWithTransform(Rule.RuleSpec ruleSpec, String[] imageProfiles, Boolean force, Boolean skipImageProfileSignatureCheck);
   Rule.RuleMetadata getMetadata();
   Rule.RuleSpec getSpec();
   void destroy();
   ManagedObjectReference recreateLcmClusterPxeProfile(Boolean force, boolean arg1);
   public static class Pattern extends DataObject {
      public String attribute;
      public String type;
      public String pattern;
   }
   public static class RuleMetadata extends DataObject {
      public String name;

      public RuleMetadata() {
      }

      public RuleMetadata(String name) {
         this.name = name;
      }
      public String getName() {
         return name;
      }
   }
   public static class RuleSpec extends DataObject {
      public Rule.Pattern[] patternList;
      public ManagedObjectReference[] itemList;

      public RuleSpec() {
      }

      public RuleSpec(Rule.Pattern[] patternList, ManagedObjectReference[] itemList) {
         this.patternList = patternList;
         this.itemList = itemList;
      }
      public ManagedObjectReference[] getItemList() {
         return itemList;
      }
   }
}
