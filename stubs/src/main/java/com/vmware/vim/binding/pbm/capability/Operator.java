// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability;

public enum Operator {
   NOT;
}
