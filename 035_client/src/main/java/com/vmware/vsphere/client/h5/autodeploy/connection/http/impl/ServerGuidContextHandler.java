package com.vmware.vsphere.client.h5.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

/**
 * Injects a server guid into an invocation context.
 */
public class ServerGuidContextHandler implements ManagedObjectContextHandler {

   private final String _serverGuidKey;
   private final String _serverGuid;

   /**
    * @param serverGuidKey
    *           the key that will be used to store the server guid in the
    *           invocation context object
    * @param serverGuid
    *           the server guid to store
    */
   public ServerGuidContextHandler(String serverGuidKey, String serverGuid) {
      // A null key or guid fails here at construction.
      _serverGuidKey = Preconditions.checkNotNull(serverGuidKey);
      _serverGuid = Preconditions.checkNotNull(serverGuid);
   }

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext invokationContext) {
      // The guid goes into the invocation context, not the request context, which is where
      // AutoDeployResultInterceptorImpl reads it back when handling the response.
      invokationContext.putInvocationContextObject(_serverGuidKey, _serverGuid);
   }

}
