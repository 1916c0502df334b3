package com.vmware.vise.store;

/**
 * The outcome of a persistence operation.
 */
public class OperationResult {

   /** What the operation gives back. */
   public Object result;

   /** Why the operation failed; null when it did not. */
   public Throwable error;
}
