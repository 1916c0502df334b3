/*
 * Wraps a vService client that reuses the session of a VIM connection. The constructor builds the
 * client through VServiceVlsiServiceBehaviorImpl, opens a session on the vService binding with the
 * VIM session's id, and installs an interceptor that passes futures back to registerFuture.
 * Closing goes through an AutoCloseableFutureCallback that was given this handle as its target,
 * while doClose releases the VIM connection and the client.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vservice;

import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcde.common.services.AutoCloseableFutureCallback;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnection;
import com.vmware.vsphere.vcde.vspheremgmt.session.SvcConnection;
import com.vmware.vsphere.vcde.vspheremgmt.util.FutureInvocationInterceptor;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Future;

public class VServiceHandle implements AutoCloseableFutureAware {

   private static final Logger log = LoggerHelper.getLogger(VServiceHandle.class.getName());
   private final Client client;
   private final ServiceLocator serviceLocator;
   private final SvcConnection svcConnection;
   private AutoCloseableFutureCallback autoCloseableFutureCallback;

   public VServiceHandle(VlsiServiceBehaviorContext context, RawSvcConnection svcConnection, ServiceLocator masterVcServiceLocator, ListenableFutureFactory futureFactory) {
      this.svcConnection = svcConnection;
      this.serviceLocator = masterVcServiceLocator;
      // The callback is created before the interceptor is installed below, so registerFuture
      // already has a target as soon as client calls can produce futures.
      this.autoCloseableFutureCallback = new AutoCloseableFutureCallback(this, futureFactory);
      VServiceVlsiServiceBehaviorImpl vserviceClientBehavior = new VServiceVlsiServiceBehaviorImpl(context, serviceLocator);
      Client vserviceClient = null;
      try {
         vserviceClient = vserviceClientBehavior.createClient(Collections.emptyMap());
         // reuse the session of the VIM connection for the vService client
         Session vimSession = svcConnection.getClient().getBinding().getSession();
         // Creating the session from the VIM session's id lets the vService client act under the
         // existing VIM login without authenticating again.
         Session session = vserviceClient.getBinding().createSession(vimSession.getId());
         vserviceClient.getBinding().setSession(session);
         // The interceptor is given this handle, so futures produced by the client's invocations
         // are routed to registerFuture.
         FutureInvocationInterceptor.setClientInterceptor(vserviceClient, this);
      } catch (RuntimeException | Error e) {
         // The handle owns the VIM connection, so a failed construction releases it and the client.
         if (vserviceClient != null) {
            vserviceClient.shutdown();
         }
         svcConnection.disconnect();
         throw e;
      }
      // Assigned only after every setup step has succeeded, so the final field never holds a
      // client that failed to be configured.
      client = vserviceClient;
   }

   public URI getUri() {
      return client.getBinding().getEndpointUri();
   }

   public Client getClient() {
      return client;
   }

   /**
    * Delegates to the callback rather than releasing resources directly; the actual release is in
    * doClose.
    */
   public void close() {
      autoCloseableFutureCallback.close();
   }

   /**
    * Disconnects the VIM connection first, then shuts down the client; getUri in the log message
    * still reads the endpoint URI from the shut-down client's binding.
    */
   public void doClose() {
      svcConnection.disconnect();
      client.shutdown();
      log.debug("VServiceHandle.close() called on {0} (hashCode={1})", getUri(), hashCode());
   }

   @Override
   public void registerFuture(Future<?> future) {
      autoCloseableFutureCallback.registerFuture(future);
   }
}
