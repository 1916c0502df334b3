// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceConfigurationManager extends ManagedObject {
   String[] getResources(String serviceId);
   ConfigurationDefinition[] getDefinitions(String serviceId);
   ConfigurationDefinition getDefinition(String serviceId, String resourceKey);
   void setDefinitions(String serviceId, ConfigurationDefinition[] configurationDefinitions, Future<Void> future);
   Configuration getConfiguration(String serviceId, String resourceKey);
   Configuration[] getConfigurations(String serviceId);
   void getConfigurations(String serviceId, Future<Configuration[]> future);
   UpdateResponse update(String serviceId, ConfigurationUpdate configurationUpdate);
   void update(String serviceId, ConfigurationUpdate configurationUpdate, Future<UpdateResponse> future);
}
