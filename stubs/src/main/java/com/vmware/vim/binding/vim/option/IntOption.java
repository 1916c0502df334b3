// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class IntOption extends OptionType {
   public int min;
   public int max;
   public int defaultValue;
}
