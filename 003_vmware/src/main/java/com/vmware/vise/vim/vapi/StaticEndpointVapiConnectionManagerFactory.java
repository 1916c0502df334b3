package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.client.ApiClient;
import com.vmware.vapi.client.ApiClients;
import com.vmware.vapi.client.Configuration;
import com.vmware.vapi.core.ApiProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

/**
 * Makes connections to the vAPI services of one endpoint (a REST client of its
 * URL).
 */
public class StaticEndpointVapiConnectionManagerFactory {
   /**
    * @param trustStore the certificates the endpoint's certificate is to be
    *       checked against; the REST client takes its trust from the JVM's
    *       settings, so it is not handed on
    * @param stubConfig the configuration (credentials) of the stubs; may be null
    * @param control which failed calls are made again; null for none
    */
   public VapiConnectionManager newVapiConnectionManager(URI endpoint, KeyStore trustStore,
         StubConfiguration stubConfig, final VapiConnectionControl control) {
      final StubConfiguration config = stubConfig != null ? stubConfig : new StubConfiguration();
      if (control != null && config.getRetryPolicy() == null) {
         config.setRetryPolicy((error, context, attempt) ->
               control.retryOnError(error, context, attempt)
                     ? new RetryPolicy.RetrySpec(null) : null);
      }
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put(ApiClients.STUB_CONFIG, config);
      final ApiClient client =
            ApiClients.newRestClient(endpoint.toString(), new Configuration.Builder(properties).build());
      return new VapiConnectionManager() {
         @Override
         public <T extends Service> T createServiceStub(Class<T> serviceClass) {
            return client.createStub(serviceClass);
         }

         @Override
         public ApiProvider getApiProvider() {
            return null;
         }

         @Override
         public StubConfiguration getStubConfig() {
            return config;
         }

         @Override
         public void close() {
            try {
               client.close();
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
         }

         @Override
         public void sessionStarted(HttpSessionEvent event, Locale locale) {
         }

         @Override
         public void sessionEnded(HttpSessionEvent event) {
         }
      };
   }
}
