// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class LongOption extends OptionType {
   public long min;
   public long max;
   public long defaultValue;
}
