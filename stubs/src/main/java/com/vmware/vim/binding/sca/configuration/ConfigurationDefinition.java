// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.vmodl.DataObject;

public class ConfigurationDefinition extends DataObject {
   public String resourceKey;
   public TypeDescriptor metadata;
   public TypeDescriptor getMetadata() {
      return metadata;
   }
   public String getResourceKey() {
      return resourceKey;
   }
}
