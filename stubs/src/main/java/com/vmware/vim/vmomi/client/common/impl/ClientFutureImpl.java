// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.client.ClientFuture;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/** Implementation of {@link ClientFuture}. */
public class ClientFutureImpl<T> extends BlockingFuture<T> implements ClientFuture<T> {
}
