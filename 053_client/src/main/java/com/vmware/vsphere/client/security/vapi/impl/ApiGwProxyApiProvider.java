package com.vmware.vsphere.client.security.vapi.impl;

import com.google.common.base.Preconditions;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An API Provider implementation used as a proxy for another API provider. This
 * provider reads the client ID from the current session and uses it as a
 * session security context of the operation. This provider uses the
 * proxy provider specified through the constructor to delegate the operation
 * invocation.
 * 
 */
public class ApiGwProxyApiProvider implements ApiProvider {
   private final static Logger _logger = LoggerFactory
         .getLogger(ApiGwProxyApiProvider.class);

   private final ApiProvider _apiGwBasedApiProvider;

   /**
    * Constructs an API Provider instance that transforms the input method call
    * to be invoked later via the provider defined through the argument.
    * 
    * @param provider
    * an API Provider instance that handles the invocation of the method. This
    * provider is wrapped by the transformations done in this component.
    */
   public ApiGwProxyApiProvider(ApiProvider provider) {
      // A null delegate is rejected here, so invoke never has to check it.
      Preconditions.checkNotNull(provider, "API GW based provider is null");
      _apiGwBasedApiProvider = provider;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input,
         ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {

      // The session is resolved per invocation on the calling thread, not when the provider is
      // built.
      HttpSession httpSession = SessionUtil.getHttpSession();
      String clientId = SessionUtil.getClientId(httpSession);

      // Only the presence of the client ID is logged, never its value.
      if (_logger.isDebugEnabled()) {
         _logger.debug("Invoking API GW: serviceId=" + serviceId + ", operationId="
               + operationId + ", clientId present=" + (clientId != null));
      }

      // Both checks throw synchronously to the caller, without completing asyncHandle or reaching
      // the delegate.
      if (clientId == null) {
         // fail fast if there is no client ID
         throw new IllegalArgumentException("clientId is required.");
      }
      // Application data from the incoming context is kept. Any security context it carried is
      // replaced by one built from the client ID.
      if (ctx == null) {
         // fail fast if there is no execution context
         throw new IllegalArgumentException("ExecutionContext is required.");
      }

      // Transform the execution context to contain a security context with the
      // client ID
      ExecutionContext patchedCtx = new ExecutionContext(
            ctx.retrieveApplicationData(),
            new SessionSecurityContext(clientId.toCharArray()));

      // Delegate vAPI request invocation to the proxy API Provider
      _apiGwBasedApiProvider.invoke(serviceId, operationId, input, patchedCtx,
            asyncHandle);
   }
}
