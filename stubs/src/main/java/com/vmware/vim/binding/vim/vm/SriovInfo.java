// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

public class SriovInfo extends PciPassthroughInfo {
   public boolean virtualFunction;
   public String pnic;
}
