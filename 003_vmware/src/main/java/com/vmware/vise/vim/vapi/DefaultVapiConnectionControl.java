package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.std.errors.ServiceUnavailable;

import java.io.IOException;

/**
 * Makes a call that failed because the service could not be reached once
 * more; calls go through the connection's own provider.
 */
public class DefaultVapiConnectionControl implements VapiConnectionControl {
   /** The attempts a call gets at most. */
   private static final int MAX_ATTEMPTS = 2;

   @Override
   public boolean retryOnError(RuntimeException error, RetryPolicy.RetryContext retryContext,
         int invocationAttempt) {
      return invocationAttempt < MAX_ATTEMPTS && isUnreachable(error);
   }

   private static boolean isUnreachable(Throwable error) {
      for (Throwable t = error; t != null; t = t.getCause()) {
         if (t instanceof ServiceUnavailable || t instanceof IOException) {
            return true;
         }
      }
      return false;
   }

   @Override
   public ApiProvider getApiProvider(ApiProvider originalProvider) {
      return originalProvider;
   }
}
