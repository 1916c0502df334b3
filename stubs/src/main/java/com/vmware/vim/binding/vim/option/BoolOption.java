// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class BoolOption extends OptionType {
   public boolean supported;
   public boolean defaultValue;
   public boolean isSupported() {
      return supported;
   }
}
