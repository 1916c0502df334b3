// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** A provider that passes every operation to the provider it decorates. */
public class DecoratorApiProvider implements ApiProvider {
   protected final ApiProvider decoratedProvider;

   public DecoratorApiProvider(ApiProvider decoratedProvider) {
      this.decoratedProvider = decoratedProvider;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      decoratedProvider.invoke(serviceId, operationId, input, ctx, asyncHandle);
   }
}
