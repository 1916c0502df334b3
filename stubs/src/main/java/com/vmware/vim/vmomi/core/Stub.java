// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core;

/** What every managed-object stub of a client also is: it carries the request context of its calls. */
public interface Stub {

   void _setRequestContext(RequestContext context);
}
