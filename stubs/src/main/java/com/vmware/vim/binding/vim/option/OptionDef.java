// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class OptionDef extends com.vmware.vim.binding.vim.ElementDescription {
   public OptionType optionType;
   public OptionType getOptionType() {
      return optionType;
   }
}
