// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.privilege;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.metadata.service.authorization.ComponentProviderImpl;
import com.vmware.vapi.provider.ApiInterface;

/** The privilege {@link Component} service over a local component provider. */
public class ComponentApiInterface implements ApiInterface {
   private final ComponentProviderImpl provider;

   public ComponentApiInterface(ComponentProviderImpl provider) {
      this.provider = provider;
   }

   @Override
   public String getIdentifier() {
      return "com.vmware.vapi.metadata.privilege.component";
   }

   @Override
   public DataValue invoke(String operationId, DataValue input) {
      return provider.getDataSources().invoke(operationId, input);
   }
}
