// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RuleData extends DataObject {
   public ManagedObjectReference rule;
   public Rule.RuleMetadata metadataObject;
   public Rule.RuleSpec specObject;
   public Boolean lcmCluster;
   public ManagedObjectReference getRule() {
      return rule;
   }
   public Rule.RuleMetadata getMetadataObject() {
      return metadataObject;
   }
   public Rule.RuleSpec getSpecObject() {
      return specObject;
   }
}
