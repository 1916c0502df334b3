// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class ElementDescription extends Description {
   public String key;
   public String getKey() {
      return key;
   }
}
