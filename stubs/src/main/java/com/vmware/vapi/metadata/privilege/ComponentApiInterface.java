// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.privilege;

import com.vmware.vapi.internal.metadata.service.authorization.ComponentProviderImpl;
import com.vmware.vapi.provider.ApiInterface;

/** The privilege {@link Component} service over a local component provider. */
public class ComponentApiInterface implements ApiInterface {
   private final ComponentProviderImpl provider;

   public ComponentApiInterface(ComponentProviderImpl provider) {
      this.provider = provider;
   }

   public ComponentProviderImpl getProvider() {
      return provider;
   }
}
