// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client;

import com.vmware.ses.standin.SesRestStubHandler;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.internal.standin.VapiStubHandler;
import com.vmware.vapi.protocol.HttpConfiguration;

/** Makes clients of vAPI endpoints. */
public final class ApiClients {
   /** The key of the stub configuration in a {@link Configuration}. */
   public static final String STUB_CONFIG = "vapi.stub.config";
   /** The key of the {@link HttpConfiguration} in a {@link Configuration}. */
   public static final String HTTP_CONFIG = "http.client.config";

   private ApiClients() {
   }

   /**
    * A REST client of an endpoint. Its stubs are answered by the stand-in's inventory; before each
    * operation the headers of the HTTP configuration's headers provider are made, as for a request.
    * The stubs of the script-execution host's services (com.vmware.ses) send their operations over
    * HTTP to the URL instead.
    */
   public static ApiClient newRestClient(String url, Configuration configuration) {
      StubConfiguration stubConfig = (StubConfiguration) configuration.getProperty(STUB_CONFIG);
      HttpConfiguration http = (HttpConfiguration) configuration.getProperty(HTTP_CONFIG);
      Runnable headers = http == null || http.getHeadersProvider() == null ? null
            : () -> http.getHeadersProvider().getHeaders();
      return new ApiClient() {
         @Override
         public <T extends Service> T createStub(Class<T> serviceClass) {
            if (SesRestStubHandler.serves(serviceClass)) {
               // the script-execution host is called over HTTP at the client's URL
               return SesRestStubHandler.newStub(serviceClass, url, stubConfig, http);
            }
            return VapiStubHandler.newStub(serviceClass, stubConfig, headers);
         }

         @Override
         public void close() {
            // nothing is held open
         }
      };
   }
}
