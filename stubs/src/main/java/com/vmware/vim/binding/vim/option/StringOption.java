// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class StringOption extends OptionType {
   public String defaultValue;
   public String validCharacters;
}
