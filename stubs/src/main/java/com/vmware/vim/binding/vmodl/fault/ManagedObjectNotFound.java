// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.fault;

public class ManagedObjectNotFound extends RuntimeException {
}
