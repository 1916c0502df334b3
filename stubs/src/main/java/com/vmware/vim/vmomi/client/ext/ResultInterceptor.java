// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.ext;

/** Sees (and may replace) the result or the fault of each invocation of a client. */
public interface ResultInterceptor {

   Object handleReturnVal(Object returnVal, InvocationContext context);

   Exception handleSoapFault(Exception fault, InvocationContext context);
}
