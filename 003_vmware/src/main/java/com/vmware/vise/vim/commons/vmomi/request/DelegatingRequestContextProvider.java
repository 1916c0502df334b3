/*
 * Each call to getRequestContext starts an empty context and hands it, with the invocation
 * context, to every handler. The handler list is fixed when the provider is constructed.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Builds the request context of each invocation by letting the handlers, in
 * their order, add to it.
 */
public class DelegatingRequestContextProvider implements RequestContextProvider {
   private final ManagedObjectContextHandler[] _handlers;

   public DelegatingRequestContextProvider(ManagedObjectContextHandler[] handlers) {
      // The array is cloned, so a caller that later changes its own array does not change which
      // handlers run. The handler objects themselves are shared.
      _handlers = handlers.clone();
   }

   @Override
   public RequestContext getRequestContext(InvocationContext invocationContext) {
      // A new context is made per call, so one invocation's entries are not carried into the next.
      RequestContextImpl requestContext = new RequestContextImpl();
      // All handlers work on the same context in array order, so a later handler sees what earlier
      // ones added.
      for (ManagedObjectContextHandler handler : _handlers) {
         handler.handle(requestContext, invocationContext);
      }
      return requestContext;
   }
}
