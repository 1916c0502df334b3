// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Receives the outcome of an operation: progress, then exactly one result or error. */
public abstract class AsyncHandle<T> {
   public abstract void updateProgress(DataValue progress);

   public abstract void setResult(T result);

   public abstract void setError(RuntimeException error);
}
