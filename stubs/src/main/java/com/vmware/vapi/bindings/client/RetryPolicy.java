// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/** Decides whether a failed stub call is made again, and how. */
public interface RetryPolicy {

   /** @return how to retry, or null not to */
   RetrySpec onInvocationError(RuntimeException error, RetryContext context, int invocationAttempt);

   /** The failed call. */
   class RetryContext {
      private final ExecutionContext executionContext;

      public RetryContext(ExecutionContext executionContext) {
         this.executionContext = executionContext;
      }

      public ExecutionContext getExecutionContext() {
         return executionContext;
      }
   }

   /** How a call is made again. */
   class RetrySpec {
      private final InvocationConfig invocationConfig;

      public RetrySpec(InvocationConfig invocationConfig) {
         this.invocationConfig = invocationConfig;
      }

      public InvocationConfig getInvocationConfig() {
         return invocationConfig;
      }
   }
}
