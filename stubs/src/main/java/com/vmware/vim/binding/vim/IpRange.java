// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class IpRange extends IpAddress {
   public String addressPrefix;
   public Integer prefixLength;
}
