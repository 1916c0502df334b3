// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.core.ApiProvider;

/** Collects the providers of the metadata services, by service interface. */
public class ConnectionManagerFactory {
   private final Map<Class<? extends Service>, ApiProvider> providers = new LinkedHashMap<>();

   public void registerMetadataProvider(Class<? extends Service> service, ApiProvider provider) {
      providers.put(service, provider);
   }

   /** The providers registered so far. */
   public Map<Class<? extends Service>, ApiProvider> createConnectionManager() {
      return Collections.unmodifiableMap(new LinkedHashMap<>(providers));
   }
}
