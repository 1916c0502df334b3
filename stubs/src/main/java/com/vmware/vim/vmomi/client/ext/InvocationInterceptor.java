// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.ext;

/** Called before and after each invocation of a client. */
public interface InvocationInterceptor {

   void beginInvocation(InvocationContext context);

   void completeInvocation(InvocationContext context, boolean executionSuccessful);
}
