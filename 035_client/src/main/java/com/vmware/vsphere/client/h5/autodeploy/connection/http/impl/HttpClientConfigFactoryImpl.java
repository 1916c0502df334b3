/*
 * Builds a Vmomi HTTP client configuration for one VcService on each call. It combines the HTTP
 * configuration from the injected factory, a request context provider made of chained handlers,
 * and an AutoDeployResultInterceptorImpl. The handlers go in this order: an auth cookie carrying
 * the service's session key when a cookie key is set, an op id handler when enabled, and always a
 * server guid handler last. The guid handler and the interceptor share VC_SERVER_GUID, so results
 * are tagged with that service's guid. The setters change fields that are read on every call, so
 * they affect only configurations built afterwards.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.HttpClientConfigFactory;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.HttpConfigFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default configuration creater for a given VcService object
 *
 */
public class HttpClientConfigFactoryImpl implements HttpClientConfigFactory {

   /**
    * The shared key that links the request-side guid handler to the result interceptor.
    */
   private final static String VC_SERVER_GUID = "vcServerGuid";

   private final static Log _logger = LogFactory
            .getLog(HttpClientConfigFactoryImpl.class);

   private final HttpConfigFactory _httpConfigFactory;
   /**
    * Boxed flag that starts as false, so no op id handler is added until the setter turns it on.
    */
   private Boolean _isOpIdContextEnabled = false;
   /**
    * When this is null or empty, no auth cookie handler is built, and no session lookup is done.
    */
   private String _authCookieKey;

   /**
    * Creates the factory.
    * @param httpConfigFactory the factory providing the http configuration
    */
   public HttpClientConfigFactoryImpl(
            HttpConfigFactory httpConfigFactory) {
      _httpConfigFactory = Preconditions.checkNotNull(httpConfigFactory);
   }

   /**
    * Sets whether the op id is enabled.
    * @param isOpIdContextEnabled
    */
   public void setOpIdContextEnabled(Boolean isOpIdContextEnabled) {
      // This must not be null, because getRequestContextProvider unboxes it and would throw
      // NullPointerException.
      _isOpIdContextEnabled = isOpIdContextEnabled;
   }

   /**
    * Sets the auth cookie key.
    * @param authCookieKey
    */
   public void setAuthCookieKey(String authCookieKey) {
      _authCookieKey = authCookieKey;
   }

   @Override
   public HttpClientConfiguration getHttpClientConfig(VcService vcService) {
      // The client configuration is new on each call; only the HTTP configuration comes from the
      // factory, and is whatever that factory returns.
      HttpConfiguration httpConfig = _httpConfigFactory.getHttpConfig();

      HttpClientConfiguration httpClientConfiguration = HttpClientConfiguration.Factory
            .newInstance();
      httpClientConfiguration.setHttpConfiguration(httpConfig);

      // Built for this vcService, so the cookie value and the guid belong to the service passed
      // in.
      RequestContextProvider requestContextProvider = getRequestContextProvider(vcService);
      httpClientConfiguration.setRequestContextProvider(requestContextProvider);

      // The interceptor gives the returned references the server guid that the server guid
      // handler, always added, puts in the context.
      httpClientConfiguration
            .setResultInterceptor(new AutoDeployResultInterceptorImpl(VC_SERVER_GUID));

      return httpClientConfiguration;
   }

   private RequestContextProvider getRequestContextProvider(VcService vcService) {
      List<ManagedObjectContextHandler> contextHandlers = new ArrayList<ManagedObjectContextHandler>();

      if (StringUtils.isNotEmpty(_authCookieKey)) {

         ManagedObjectContextHandler cookieProvider = createAuthCookieContextHandler(vcService);
         contextHandlers.add(cookieProvider);
      }

      if (_isOpIdContextEnabled) {
         contextHandlers.add(new OpIdContextHandler());
      }

      // A null service guid fails here, because ServerGuidContextHandler rejects it with
      // NullPointerException.
      contextHandlers.add(new ServerGuidContextHandler(VC_SERVER_GUID, vcService.getServiceGuid()));

      // The handlers are passed as an array in the order they were added to the list.
      DelegatingRequestContextProvider contextProvider = new DelegatingRequestContextProvider(
               contextHandlers.toArray(new ManagedObjectContextHandler[contextHandlers.size()]));

      return contextProvider;
   }

   /**
    * When a cookie key is set but the service has no session key, the error is logged and
    * NotAuthenticatedError is thrown, so getHttpClientConfig fails for that service.
    */
   private ManagedObjectContextHandler createAuthCookieContextHandler(VcService vcService) {
      String vcSessionId = getVcSessionId(vcService);
      if (vcSessionId == null) {
         _logger.error(String.format("VC session Id is null for VC service with serverGuid=%s",
               vcService.getServiceGuid()));
         throw new NotAuthenticatedError();
      }
      return new AuthCookieContextHandler(_authCookieKey, vcSessionId);
   }

   /**
    * Returns null when the connection has no user session, which createAuthCookieContextHandler
    * treats as not authenticated.
    */
   private String getVcSessionId(VcService vcService) {
      Preconditions.checkNotNull(vcService);

      UserSession currentUserSession = vcService.getConnectionInfo().getUserSession();
      String sessionId = currentUserSession != null ? currentUserSession.getKey() : null;
      return sessionId;
   }

}
