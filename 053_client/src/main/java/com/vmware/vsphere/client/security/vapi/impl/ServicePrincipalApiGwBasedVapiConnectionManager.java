/*
 * Creates vAPI service stubs whose calls carry the service principal's API GW session ID as a
 * session security context. createServiceStub builds a stub factory over the stored API provider
 * and takes its configuration from getStubConfig. getStubConfig asks the shared session provider
 * for a session, which may log in again, so every stub creation can reach the API GW server. close
 * logs the shared session out, and the two session-listener methods always throw.
 */
package com.vmware.vsphere.client.security.vapi.impl;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubCreator;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vcenter.apigw.api.ApiGatewaySession;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vsphere.client.security.vapi.DestroyableApiGwSessionProvider;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link VapiConnectionManager} implementation that creates service stubs
 * using the service principal's API GW session.
 *
 */
public class ServicePrincipalApiGwBasedVapiConnectionManager implements
      VapiConnectionManager {

   private final ApiProvider _apiProvider;
   /**
    * Declared as the interface type, but the constructor only accepts the concrete
    * ServicePrincipalApiGwSessionProvider; its getOrCreateSession feeds getStubConfig.
    */
   private final DestroyableApiGwSessionProvider _svcPrincipalApiGwSessionProvider;
   private static final Log _logger = LogFactory
         .getLog(ServicePrincipalApiGwBasedVapiConnectionManager.class);

   /**
    * Stores the API provider and the session provider.
    *
    */
   public ServicePrincipalApiGwBasedVapiConnectionManager(
         final ApiProvider apiProvider,
         final ServicePrincipalApiGwSessionProvider sessionProvider) {
      // The session provider is checked first, so when both arguments are null the
      // NullPointerException message names the session provider.
      Validate.notNull(sessionProvider, "ApiGatewaySessionProvider is null.");
      Validate.notNull(apiProvider, "ApiProvider is null.");

      _apiProvider = apiProvider;
      _svcPrincipalApiGwSessionProvider = sessionProvider;
   }

   @Override
   public <T extends Service> T createServiceStub(final Class<T> serviceClass) {
      Validate.notNull(serviceClass, "Service Class is null.");

      _logger.debug(String.format("Creating service stub for service class '%s'",
            serviceClass.getName()));

      // Goes through the overridable factory method so tests can substitute a StubCreator;
      // getApiProvider hands back the stored provider unchanged.
      StubCreator stubFactory = getStubFactory(getApiProvider());

      ClassLoader originalLoader = Thread.currentThread()
            .getContextClassLoader();
      // createStub runs with the service class's loader as the context loader; the finally block
      // restores the caller's loader even when createStub throws.
      Thread.currentThread().setContextClassLoader(serviceClass.getClassLoader());

      try {
         // Create and return new instance of serviceClass.
         return stubFactory.createStub(serviceClass, getStubConfig());
      } finally {
         Thread.currentThread().setContextClassLoader(originalLoader);
      }
   }

   @Override
   public void close() {
      // Logs out the cached session; a later stub creation logs in again because the provider then
      // holds no session.
      _svcPrincipalApiGwSessionProvider.destroySession();
   }

   @Override
   @Deprecated
   public ApiProvider getApiProvider() {
      return _apiProvider;
   }

   @Override
   @Deprecated
   public StubConfiguration getStubConfig() {
      _logger
            .debug("Creating a SessionSecurityContext using the vsphere-webclient's solution user API GW session ID.");
      // Pings the server and, if the cached session is gone or expired, blocks on a new login
      // under the provider's write lock.
      ApiGatewaySession session = _svcPrincipalApiGwSessionProvider
            .getOrCreateSession();
      // A null session would give a configuration with a null security context.
      return new StubConfiguration(getSessionSecurityContext(session));
   }

   @Override
   public void sessionStarted(final HttpSessionEvent event, final Locale locale) {
      // This manager is not meant to act as a per-user session listener.
      throw new NotImplementedException("Method not implemented!");
   }

   @Override
   public void sessionEnded(final HttpSessionEvent event) {
      throw new NotImplementedException("Method not implemented!");
   }

   /**
    * Get StubFactory instance. This method is added so it can be overriden in
    * tests. A new StubFactory is created on each call.
    */
   @VisibleForTesting
   StubCreator getStubFactory(final ApiProvider apiProvider) {
      return new StubFactory(apiProvider);
   }

   /**
    * Create SessionSecurityContext using the ApiGatewaySession.
    */
   @VisibleForTesting
   ExecutionContext.SecurityContext getSessionSecurityContext(
         final ApiGatewaySession session) {
      if (session == null) {
         return null;
      }

      // The session ID's characters become the session credential sent with each call made through
      // the stub.
      return new SessionSecurityContext(session.getId().toCharArray());
   }

}
