// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.metadata.service.authorization;

/** Gives the components of the metadata sources of a local metadata service. */
public class ComponentProviderImpl {
   private final DataSourceManagerImpl dataSources;

   public ComponentProviderImpl(DataSourceManagerImpl dataSources) {
      this.dataSources = dataSources;
   }

   public DataSourceManagerImpl getDataSources() {
      return dataSources;
   }
}
