// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.metadata.service.authorization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.internal.metadata.service.HttpProtocolConnectionProvider;
import com.vmware.vapi.metadata.service.DataSourceManager;

/** The metadata sources of a local metadata service, by id. */
public class DataSourceManagerImpl implements DataSourceManager {
   private final Map<String, DataSourceSpec> sources = new LinkedHashMap<>();

   public DataSourceManagerImpl(MessageFactory messageFactory, HttpProtocolConnectionProvider connectionProvider) {
   }

   @Override
   public synchronized void add(String id, DataSourceSpec spec) {
      sources.put(id, spec);
   }

   public synchronized Map<String, DataSourceSpec> getSources() {
      return Collections.unmodifiableMap(new LinkedHashMap<>(sources));
   }
}
