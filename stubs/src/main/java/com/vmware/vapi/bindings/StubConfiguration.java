// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ExecutionContext;

/** The settings of the stubs of a {@link StubFactory}: credentials and retry policy. */
public class StubConfiguration {
   private ExecutionContext.SecurityContext securityContext;
   private RetryPolicy retryPolicy;

   public StubConfiguration() {
   }

   public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public ExecutionContext.SecurityContext getSecurityContext() {
      return securityContext;
   }

   public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public RetryPolicy getRetryPolicy() {
      return retryPolicy;
   }

   public void setRetryPolicy(RetryPolicy retryPolicy) {
      this.retryPolicy = retryPolicy;
   }
}
