package com.vmware.vsphere.client.security.vapi.impl;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vise.vim.vapi.CompositeApiProvider;
import com.vmware.vise.vim.vapi.OpIdProxyApiProvider;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vapi.VapiRecordingProxyApiProvider;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class that provides an API Provider instance using the API Gateway
 * connection as a transport for the vAPI requests.
 * 
 */
public class ApiGwBasedVapiConnectionManager implements VapiConnectionManager {

   private static final Log _logger = LogFactory
         .getLog(ApiGwBasedVapiConnectionManager.class);

   private final ApiProvider _apiGwApiProvider;
   /**
    * Stays null when the one-argument constructor is used.
    */
   private VapiRecordingProxyApiProvider _recordingApiProvider;

   public ApiGwBasedVapiConnectionManager(ApiProvider apiGwApiProvider) {
      _apiGwApiProvider = apiGwApiProvider;
   }

   public ApiGwBasedVapiConnectionManager(ApiProvider apiGwApiProvider,
         VapiRecordingProxyApiProvider recordingApiProvider) {
      this(apiGwApiProvider);
      _recordingApiProvider = recordingApiProvider;
   }

   @Override
   public <T extends Service> T createServiceStub(Class<T> serviceClass) {
      Validate.notNull(serviceClass);

      // A missing gateway provider is logged and yields a null stub instead of an exception, so
      // callers must handle null.
      if (_apiGwApiProvider == null) {
         _logger.error(String.format("vAPI service of type %s cannot be provided"
               + " because API GW connection is missing",
               serviceClass.toString()));
         return null;
      }

      StubFactory stubFactory = new StubFactory(getApiProvider());

      // Stub creation runs with the service class's loader as the context loader. The finally
      // block restores the caller's loader even if createStub throws.
      ClassLoader originalLoader = Thread.currentThread()
            .getContextClassLoader();
      Thread.currentThread().setContextClassLoader(serviceClass.getClassLoader());

      try {
         return stubFactory.createStub(serviceClass, getStubConfig());
      } finally {
         Thread.currentThread().setContextClassLoader(originalLoader);
      }
   }


   /**
    * A new chain is built on every call. ApiGwProxyApiProvider is outermost, so the session's
    * client ID is read at invoke time. Stubs must therefore be invoked on a thread bound to an
    * HTTP session.
    */
   @Override
   public ApiProvider getApiProvider() {
      // Create a proxy API Provider that transforms the VAPI requests to be
      // executed with the client ID of the current session

      // Make sure the operation Id of the method call is propagated via MethodResult
      ApiProvider opIdProxyProvider = new OpIdProxyApiProvider(_apiGwApiProvider);

      ApiProvider compositeApiProvider = new CompositeApiProvider(
            Arrays.asList(new ApiProvider[] { opIdProxyProvider,
                  _recordingApiProvider }));

      ApiProvider apiGwProxyProvider = new ApiGwProxyApiProvider(compositeApiProvider);

      return apiGwProxyProvider;
   }

   /**
    * No stub configuration is used; always returns null.
    */
   @Override
   public StubConfiguration getStubConfig() {
      return null;
   }

   /**
    * This method will throw {@link NotImplementedException}.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      // This manager is never meant to act as a session listener.
      throw new NotImplementedException("Unexpected user session listener");
   }


   /**
    * This method will throw {@link NotImplementedException}.
    */
   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      throw new NotImplementedException("Unexpected user session listener");
   }

   /**
    * There is no connection to be closed by this component.
    */
   @Override
   public void close() {
      // There is no connection to be closed
   }
}
