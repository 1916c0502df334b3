package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ApiProvider;

/**
 * How the calls of a vAPI connection are made: which failed calls are made
 * again, and the provider they go through.
 */
public interface VapiConnectionControl {
   /**
    * @param invocationAttempt the number of the failed attempt, 1 for the first
    * @return whether the failed call is made again
    */
   boolean retryOnError(RuntimeException error, RetryPolicy.RetryContext retryContext,
         int invocationAttempt);

   /**
    * @return the provider the calls go through, made from the connection's own
    */
   ApiProvider getApiProvider(ApiProvider originalProvider);
}
