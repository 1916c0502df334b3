// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import java.lang.reflect.Proxy;
import java.net.URI;

import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vcloud.vlsi.core.internal.ClientInvocationHandler;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * How the clients of one service endpoint (the key) are made: address, transport settings and version
 * come from the subclass. With a session map, a client gets the session the map keeps for the key (made
 * once, by logging in with this behavior's client), and each result passes
 * {@link #sessionMapHandleReturnVal}. Clients are handed out as proxies whose handler is a
 * {@link ClientInvocationHandler}.
 */
public abstract class AbstractVlsiServiceBehavior<T> {

   protected final VlsiServiceBehaviorContext context;
   protected final T key;
   private final FutureMap<T, SessionMapValue> sessionMap;
   private volatile Client client;

   protected AbstractVlsiServiceBehavior(VlsiServiceBehaviorContext context, T key) {
      this(context, key, null);
   }

   protected AbstractVlsiServiceBehavior(VlsiServiceBehaviorContext context, T key,
         FutureMap<T, SessionMapValue> sessionMap) {
      this.context = context;
      this.key = key;
      this.sessionMap = sessionMap;
   }

   protected abstract URI retrieveUri();

   protected abstract HttpConfiguration retrieveHttpConfiguration(T key, ClientConfigurator clientConfigurator);

   protected abstract Class<?> retrieveVersion();

   /** Whether a call that failed so should be made again. */
   public boolean needRetry(Exception exception, InvocationContext invocationContext, int count) {
      return false;
   }

   /** Sees each result of a client that uses the session map. */
   public Object sessionMapHandleReturnVal(Object returnVal, InvocationContext invocationContext) {
      return returnVal;
   }

   public Client createClient() {
      return createClient(retrieveVersion());
   }

   public Client createClient(Class<?> version) {
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(retrieveHttpConfiguration(key, null));
      configuration.setExecutor(context == null ? null : context.getExecutor());
      if (sessionMap != null) {
         configuration.setResultInterceptor(new ResultInterceptor() {
            @Override
            public Object handleReturnVal(Object returnVal, InvocationContext invocationContext) {
               return sessionMapHandleReturnVal(returnVal, invocationContext);
            }

            @Override
            public Exception handleSoapFault(Exception fault, InvocationContext invocationContext) {
               return fault;
            }
         });
      }
      Client created = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
            new ClientInvocationHandler(Client.Factory.createClient(retrieveUri(), version, configuration)));
      client = created;
      if (sessionMap != null) {
         created.getBinding().setSession(sessionMap.get(this, key).getSession());
      }
      return created;
   }

   /**
    * A client of this behavior's version whose requests would carry the given data (e.g. the
    * "vcSessionCookie" of a manager session); the stand-in's endpoints do not read it.
    */
   public Client createClient(java.util.Map<String, Object> requestData) {
      return createClient(retrieveVersion());
   }

   /** The client of this behavior, made on first use. */
   public Client getClient() {
      Client c = client;
      return c != null ? c : createClient();
   }
}
