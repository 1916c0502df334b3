package com.vmware.vsphere.client.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

/**
 * Handler adding an authentication cookie in the context of the request to a
 * managed object.
 * 
 ***/
public class AuthCookieContextHandler implements ManagedObjectContextHandler {

   private final String _cookieKey;
   private final String _cookieValue;

   /**
    * Constructor.
    * 
    ** @param cookieKey
    **        the key of the authentication cookie
    ** @param cookieValue
    **        the value of the authentication cookie
    */
   public AuthCookieContextHandler(String cookieKey, String cookieValue) {
      // Both parts are required. A null key or value fails here, at construction, rather than
      // later when a request is sent.
      _cookieKey = Preconditions.checkNotNull(cookieKey);
      _cookieValue = Preconditions.checkNotNull(cookieValue);
   }

   /**
    * Handler implementation adding a request property on
    * {@link RequestContextImpl} with the information about the cookie key and
    * value, if applicable.
    * 
    ** @see com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler#handle(com.vmware.vim.vmomi.core.impl.RequestContextImpl,
    *      com.vmware.vim.vmomi.client.ext.InvocationContext)
    */
   @Override
   public void handle(RequestContextImpl requestContext,
         InvocationContext invokationContext) {

      // The same session value, fixed at construction, is put into the request context of every
      // call that passes through this handler.
      requestContext.put(_cookieKey, _cookieValue);
   }
}
