// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceConfigurationManager extends ManagedObject {
   String[] getResources(String string);
   ConfigurationDefinition[] getDefinitions(String string);
   ConfigurationDefinition getDefinition(String string, String arg1);
   void setDefinitions(String string, ConfigurationDefinition[] configurationDefinitions, Future<Void> future);
   Configuration getConfiguration(String string, String arg1);
   Configuration[] getConfigurations(String string);
   void getConfigurations(String string, Future<Configuration[]> future);
   UpdateResponse update(String string, ConfigurationUpdate configurationUpdate);
   void update(String string, ConfigurationUpdate configurationUpdate, Future<UpdateResponse> future);
}
