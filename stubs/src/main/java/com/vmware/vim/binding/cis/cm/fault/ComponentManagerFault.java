// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm.fault;

public class ComponentManagerFault extends RuntimeException {
}
