// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.client.http.impl;

import java.net.URI;
import java.util.UUID;

import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;

/**
 * The HTTP binding of a client: endpoint, current session (a fresh one per client) and the invocation
 * interceptor called around each call.
 */
public class HttpProtocolBindingBase implements HttpProtocolBinding {

   private final URI endpointUri;
   private volatile Session session;
   private volatile InvocationInterceptor invocationInterceptor;

   public HttpProtocolBindingBase(URI endpointUri, InvocationInterceptor invocationInterceptor) {
      this.endpointUri = endpointUri;
      this.invocationInterceptor = invocationInterceptor;
      this.session = createSession(UUID.randomUUID().toString());
   }

   @Override
   public URI getEndpointUri() {
      return endpointUri;
   }

   @Override
   public Session getSession() {
      return session;
   }

   @Override
   public void setSession(Session session) {
      this.session = session;
   }

   @Override
   public Session createSession(String id) {
      return () -> id;
   }

   public InvocationInterceptor getInvocationInterceptor() {
      return invocationInterceptor;
   }

   public void setInvocationInterceptor(InvocationInterceptor invocationInterceptor) {
      this.invocationInterceptor = invocationInterceptor;
   }
}
