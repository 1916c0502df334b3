// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.vmware.vim.vmomi.client.Client;

/**
 * The handler of the client proxies the service behaviors hand out: forwards each call to the client,
 * through the client interceptor when one is set.
 */
public class ClientInvocationHandler implements InvocationHandler {

   private final Client client;
   private volatile ClientInterceptor clientInterceptor;

   public ClientInvocationHandler(Client client) {
      this.client = client;
   }

   public void setClientInterceptor(ClientInterceptor clientInterceptor) {
      this.clientInterceptor = clientInterceptor;
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      ClientInterceptor interceptor = clientInterceptor;
      if (interceptor != null) {
         return interceptor.invoke(client, method, args);
      }
      try {
         return method.invoke(client, args);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }
}
