// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;

/** The HTTP transport of a client. */
public interface HttpProtocolBinding extends ProtocolBinding {
}
