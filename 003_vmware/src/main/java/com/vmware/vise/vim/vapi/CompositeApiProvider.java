/*
 * Runs each operation once on the first provider and reports its progress, result or error
 * straight to the caller's handle. When that provider reports an end, successful or not, the same
 * operation, input and context are replayed to every other provider in list order. The caller's
 * handle is completed before the other providers are invoked.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries out each operation with the first of its providers; the others (a
 * recorder, ...) are given the operation once it has ended, and their outcome
 * is ignored. Null providers are left out.
 */
public class CompositeApiProvider implements ApiProvider {
   /**
    * Holds the non-null providers in their given order; index 0 carries out the calls, and after
    * construction the list holds at least one entry.
    */
   private final List<ApiProvider> _providers = new ArrayList<ApiProvider>();

   public CompositeApiProvider(List<ApiProvider> providers) {
      for (ApiProvider provider : providers) {
         if (provider != null) {
            _providers.add(provider);
         }
      }
      // Without this check, get(0) in invoke would fail on every call; for example, a list holding
      // only nulls is rejected here.
      if (_providers.isEmpty()) {
         throw new IllegalArgumentException("No provider");
      }
   }

   @Override
   public void invoke(final String serviceId, final String operationId, final DataValue input,
         final ExecutionContext ctx, final AsyncHandle<MethodResult> asyncHandle) {
      _providers.get(0).invoke(serviceId, operationId, input, ctx, new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
            asyncHandle.updateProgress(progress);
         }

         @Override
         public void setResult(MethodResult result) {
            asyncHandle.setResult(result);
            // The caller's handle gets its result first, so the other providers see the operation
            // only after the caller has its outcome.
            tellOthers(serviceId, operationId, input, ctx);
         }

         @Override
         public void setError(RuntimeException error) {
            asyncHandle.setError(error);
            tellOthers(serviceId, operationId, input, ctx);
         }
      });
   }

   private void tellOthers(String serviceId, String operationId, DataValue input,
         ExecutionContext ctx) {
      // With a single provider, subList(1, 1) is empty and nothing else is invoked.
      for (ApiProvider other : _providers.subList(1, _providers.size())) {
         // Each other provider gets a handle that drops all progress, results and errors, so they
         // cannot change what the caller sees.
         other.invoke(serviceId, operationId, input, ctx, new AsyncHandle<MethodResult>() {
            @Override
            public void updateProgress(DataValue progress) {
            }

            @Override
            public void setResult(MethodResult ignored) {
            }

            @Override
            public void setError(RuntimeException ignored) {
            }
         });
      }
   }
}
