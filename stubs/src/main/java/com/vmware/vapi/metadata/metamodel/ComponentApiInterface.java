// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.metamodel;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.metadata.service.metamodel.ComponentProviderImpl;
import com.vmware.vapi.provider.ApiInterface;

/** The metamodel {@link Component} service over a local component provider. */
public class ComponentApiInterface implements ApiInterface {
   private final ComponentProviderImpl provider;

   public ComponentApiInterface(ComponentProviderImpl provider) {
      this.provider = provider;
   }

   @Override
   public String getIdentifier() {
      return "com.vmware.vapi.metadata.metamodel.component";
   }

   @Override
   public DataValue invoke(String operationId, DataValue input) {
      return provider.getDataSources().invoke(operationId, input);
   }
}
