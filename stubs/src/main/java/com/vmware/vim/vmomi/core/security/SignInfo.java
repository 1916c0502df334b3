// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.security;

/** The key and token that sign the requests of a client. */
public interface SignInfo {
}
