// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class StringPolicy extends InheritablePolicy {
   public String value;
   public StringPolicy() {
   }
   public StringPolicy(Boolean inherited, String value) {
      this.inherited = inherited;
      this.value = value;
   }
   public String getValue() {
      return value;
   }
}
