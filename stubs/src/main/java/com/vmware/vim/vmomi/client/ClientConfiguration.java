// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client;

/** The settings a client is created with. */
public interface ClientConfiguration {
}
