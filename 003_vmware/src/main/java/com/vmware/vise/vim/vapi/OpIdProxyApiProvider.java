/*
 * Makes sure the context handed to the wrapped provider holds an operation id, and forwards
 * everything else unchanged.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vise.vim.vapi.util.VapiUtil;

/**
 * Sends each operation with an operation id (application data
 * {@value VapiUtil#OP_ID_KEY}), a new one when the call has none.
 */
public class OpIdProxyApiProvider implements ApiProvider {
   private final ApiProvider _provider;

   public OpIdProxyApiProvider(ApiProvider provider) {
      _provider = provider;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      ExecutionContext context = ctx;
      // When there is no context or no application data, a new context is built around fresh data
      // and keeps the old security context, if any. Otherwise the caller's own application data is
      // changed in place.
      ExecutionContext.ApplicationData data = ctx != null ? ctx.retrieveApplicationData() : null;
      if (data == null) {
         data = new ExecutionContext.ApplicationData();
         context = new ExecutionContext(data, ctx != null ? ctx.retrieveSecurityContext() : null);
      }
      // An id that is already set is kept, so a caller can pass its own id.
      if (data.getProperty(VapiUtil.OP_ID_KEY) == null) {
         data.setProperty(VapiUtil.OP_ID_KEY, VapiUtil.newOpId());
      }
      _provider.invoke(serviceId, operationId, input, context, asyncHandle);
   }
}
