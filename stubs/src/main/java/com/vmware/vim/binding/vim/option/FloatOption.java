// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

public class FloatOption extends OptionType {
   public float min;
   public float max;
   public float defaultValue;
}
