// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/** The settings of one stub call: its execution context (e.g. the operation id). */
public class InvocationConfig {
   private final ExecutionContext executionContext;

   public InvocationConfig(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
