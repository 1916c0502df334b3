package com.vmware.vsphere.client.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

/**
 * Handler adding the guid of the VC server in the context of the request to a
 * managed object.
 *
 ***/
public class ServerGuidContextHandler implements ManagedObjectContextHandler {

   private final String _serverGuidKey;
   private final String _serverGuid;

   /**
    ** Constructor.
    *
    ** @param serverGuidKey
    *        The property key to store the server guid in the request context
    ** @param serverGuid
    *        The vCenter server guid
    */
   public ServerGuidContextHandler(String serverGuidKey, String serverGuid) {
      _serverGuidKey = Preconditions.checkNotNull(serverGuidKey);
      // Both values are required. The guid is fixed here, so each handler instance belongs to one
      // vCenter.
      _serverGuid = Preconditions.checkNotNull(serverGuid);
   }

   /**
    ** Handler implementation adding a request property in
    ** {@link InvocationContext} with the information about the serverGuid
    ** , if applicable.
    **
    ** @see com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler#handle(com.vmware.vim.vmomi.core.impl.RequestContextImpl,
    **      com.vmware.vim.vmomi.client.ext.InvocationContext)
    */
   @Override
   public void handle(RequestContextImpl requestContext,
         InvocationContext invokationContext) {
      // Stored in the invocation context rather than the request context used for the cookie,
      // which is where AutoDeployResultInterceptorImpl reads it back.
      invokationContext.putInvocationContextObject(_serverGuidKey, _serverGuid);
   }
}
