// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.server;

/** The server side of an asynchronous operation: the implementation sets its result or error. */
public abstract class AsyncContext<T> {
   public abstract void setResult(T result);

   public abstract void setError(RuntimeException error);
}
