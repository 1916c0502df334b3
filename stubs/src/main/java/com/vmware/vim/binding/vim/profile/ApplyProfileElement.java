// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

public class ApplyProfileElement extends ApplyProfile {
   public String key;
}
