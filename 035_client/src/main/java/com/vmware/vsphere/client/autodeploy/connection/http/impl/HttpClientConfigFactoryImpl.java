package com.vmware.vsphere.client.autodeploy.connection.http.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vsphere.client.autodeploy.connection.http.HttpClientConfigFactory;
import com.vmware.vsphere.client.autodeploy.connection.http.HttpConfigFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation for {@link HttpClientConfigFactory} that uses a
 * {@link HttpConfigFactory} for obtaining the needed
 * {@link HttpConfiguration} object.
 * 
 ***/
public class HttpClientConfigFactoryImpl implements HttpClientConfigFactory {

   /**
    * Shared key: ServerGuidContextHandler writes the guid under it and
    * AutoDeployResultInterceptorImpl reads it from there, so both must get this same constant.
    */
   private static final String VC_SERVER_GUID = "vcServerGuid";
   private static final Log _logger = LogFactory
      .getLog(HttpClientConfigFactoryImpl.class);

   private final HttpConfigFactory _httpConfigFactory;
   /**
    * Off by default. It must not be set to null, because it is unboxed in getRequestContextProvider
    * and would throw NullPointerException there.
    */
   private Boolean _isOpIdContextEnabled = false;
   /**
    * While this is null or empty, no cookie handler is added.
    */
   private String _authCookieKey;

   /**
    * Constructor.
    * 
    ** @param httpConfigFactory
    **        A factory needed for obtaining the HTTP configuration object to
    *         make HTTP/HTTPS connection to a vCenter server.
    */
   public HttpClientConfigFactoryImpl(HttpConfigFactory httpConfigFactory) {
      _httpConfigFactory = Preconditions.checkNotNull(httpConfigFactory);
   }
   
   /**
    ** Sets the opId context enabled on HTTP requests.
    ** 
    ** @param isOpIdContextEnabled
    **            True if the opId context should be enabled, false otherwise
    */
   public void setOpIdContextEnabled(Boolean isOpIdContextEnabled) {
      _isOpIdContextEnabled = isOpIdContextEnabled;
   }

   /**
    ** Sets the authentication cookie key.
    *
    ** @param authCookieKey
    **            the new auth cookie key
    */
   public void setAuthCookieKey(String authCookieKey) {
      _authCookieKey = authCookieKey;
   }

   /**
    * Obtains the configuration object needed to make secure HTTP/HTTPS
    * connection to a vCenter VMOMI server.
    * 
    ** {@inheritDoc}
    */
   @Override
   public HttpClientConfiguration getHttpClientConfig(VcService vcService) {
      // A new configuration, including its trust store, is built on every call; nothing is cached
      // between services.
      HttpConfiguration httpConfig = _httpConfigFactory.getHttpConfig();
      HttpClientConfiguration httpClientConfiguration =
         HttpClientConfiguration.Factory.newInstance();

      httpClientConfiguration.setHttpConfiguration(httpConfig);

      RequestContextProvider requestContextProvider = getRequestContextProvider(vcService);
      httpClientConfiguration.setRequestContextProvider(requestContextProvider);

      // The interceptor gives the returned references the server guid that the server guid
      // handler, always added, puts in the context.
      httpClientConfiguration.setResultInterceptor(
         new AutoDeployResultInterceptorImpl(VC_SERVER_GUID));

      return httpClientConfiguration;

   }

   /**
    * Returns a delegating {@link RequestContextProvider} instance containing
    * all relevant {@link ManagedObjectContextHandler} instances needed for
    * handling of authentication cookie and opId.
    * 
    ** @param vcService
    **            the VC service required for cookie creation
    ** @return {@link RequestContextProvider} instance
    */
   private RequestContextProvider getRequestContextProvider(
         VcService vcService) {

      List<ManagedObjectContextHandler> contextHandlers =
         new ArrayList<ManagedObjectContextHandler>();

      // The cookie handler is built only when a key is configured. When it is, a missing VC
      // session makes the whole call fail.
      if (!StringUtil.isNullOrEmpty(_authCookieKey)) {
         ManagedObjectContextHandler cookieProvider =
            createAuthCookieContextHandler(vcService);
         contextHandlers.add(cookieProvider);
      }

      if (_isOpIdContextEnabled) {
         contextHandlers.add(new OpIdContextHandler());
      }

      // Add server guid handling
      contextHandlers.add(new ServerGuidContextHandler(VC_SERVER_GUID, vcService.getServiceGuid()));

      // Handlers run in the order added: cookie, opId, then server guid. The server guid handler
      // is always present, so vcService must return a non-null service guid.
      DelegatingRequestContextProvider contextProvider =
         new DelegatingRequestContextProvider(
            contextHandlers.toArray (
               new ManagedObjectContextHandler[contextHandlers.size()]));
      return contextProvider;
   }

   /**
    * Creates new {@link ManagedObjectContextHandler} adding an authentication
    * cookie, if applicable, in the context of request to a managed object.
    * 
    ** @param vcService
    *        The service used to get authentication to obtain the session
    *
    ** @return {@link ManagedObjectContextHandler} instance created
    */
   private ManagedObjectContextHandler createAuthCookieContextHandler(VcService vcService) {
      String vcSessionId = getVcSessionId(vcService);
      // Without a session key no authentication cookie can be sent, so this fails with
      // NotAuthenticatedError instead of sending the request without it.
      if (vcSessionId == null) {
         _logger.error(String.format(
            "VC session Id is null for VC service with serverGuid=%s", vcService.getServiceGuid()));
         throw new NotAuthenticatedError();
      }

      return new AuthCookieContextHandler(_authCookieKey, vcSessionId);
   }

   /**
    * Obtains the session id from VC service's session info.
    * 
    ** @param vcService
    **            the VC service used to get session id
    ** @return the session id
    */
   private String getVcSessionId(VcService vcService) {
      Preconditions.checkNotNull(vcService);

      UserSession currentUserSession = vcService.getConnectionInfo().getUserSession();
      // A missing user session gives null, which the caller turns into NotAuthenticatedError.
      String sessionId = currentUserSession != null ? currentUserSession.getKey() : null;
      return sessionId;
   }

}
