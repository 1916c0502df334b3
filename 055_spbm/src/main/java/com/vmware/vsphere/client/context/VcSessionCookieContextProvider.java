package com.vmware.vsphere.client.context;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

/**
 * Sends every invocation of a vmomi client of a VC's own services (PBM, SMS) with the
 * session cookie of the user's VC session, so that the service acts in that session.
 */
public class VcSessionCookieContextProvider implements ManagedObjectContextHandler {

   /**
    * Request context key that carries the VC session cookie.
    */
   private static final String VC_SESSION_COOKIE = "vcSessionCookie";

   private final String _sessionCookie;

   /**
    * @param sessionCookie
    *           the session cookie of the VC connection
    */
   public VcSessionCookieContextProvider(String sessionCookie) {
      _sessionCookie = sessionCookie;
   }

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext invocationContext) {
      requestContext.put(VC_SESSION_COOKIE, _sessionCookie);
   }
}
