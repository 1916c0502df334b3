package com.vmware.vsphere.client.h5.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

/**
 * A request context handler that puts a given authentication cookie into a
 * given RequestContext object.
 *
 */
public class AuthCookieContextHandler implements ManagedObjectContextHandler {

   private final String _cookieKey;
   private final String _cookieValue;

   /**
    * @param cookieKey
    *           the key that will be used to store the authentication cookie
    *           value in the request context object
    * @param cookieValue
    *           the authentication cookie value
    */
   public AuthCookieContextHandler(String cookieKey, String cookieValue) {
      // Both values are required up front, so a null key or cookie fails here with
      // NullPointerException rather than when a request is built.
      _cookieKey = Preconditions.checkNotNull(cookieKey);
      _cookieValue = Preconditions.checkNotNull(cookieValue);
   }

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext invokationContext) {
      // Every call puts the same fixed value, so one handler carries a single session id for its
      // whole life.
      requestContext.put(_cookieKey, _cookieValue);
   }

}
