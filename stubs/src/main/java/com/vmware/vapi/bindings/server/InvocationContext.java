// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

/** The context of an operation on the server side. */
public class InvocationContext {
   private final ExecutionContext executionContext;

   public InvocationContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
