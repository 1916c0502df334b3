// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.vmomi.core.Future;

/** The future a client hands back for an asynchronous call. */
public interface ClientFuture<T> extends Future<T> {
}
