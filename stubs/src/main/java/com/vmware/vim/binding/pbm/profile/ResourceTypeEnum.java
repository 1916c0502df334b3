// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE;
}
