// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.internal.standin.VapiStubHandler;

/**
 * Makes the stubs of vAPI services. The stand-in's stubs are answered by the stand-in servers'
 * inventory (see {@link com.vmware.vapi.internal.standin.VapiStandIn}); the provider is kept for
 * those who ask for it.
 */
public class StubFactory implements StubCreator {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public ApiProvider getApiProvider() {
      return apiProvider;
   }

   @Override
   public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
      return VapiStubHandler.newStub(serviceClass, config, null);
   }
}
