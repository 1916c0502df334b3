// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

/** Gives the request context an invocation is sent with. */
public interface RequestContextProvider {

   RequestContext getRequestContext(InvocationContext context);
}
