// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class BoolPolicy extends InheritablePolicy {
   public Boolean value;
   public BoolPolicy() {
   }
   public BoolPolicy(Boolean inherited, Boolean value) {
      this.inherited = inherited;
      this.value = value;
   }
   public Boolean getValue() {
      return value;
   }
}
