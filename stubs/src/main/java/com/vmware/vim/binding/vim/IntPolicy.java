// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class IntPolicy extends InheritablePolicy {
   public Integer value;
}
