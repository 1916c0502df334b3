// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.vmodl.DataObject;

public class ConfigurationUpdate extends DataObject {
   public String resourceKey;
   public Parameter[] add;
   public Parameter[] update;
   public void setResourceKey(String resourceKey) {
      this.resourceKey = resourceKey;
   }
   public void setUpdate(Parameter[] update) {
      this.update = update;
   }
   public void setAdd(Parameter[] add) {
      this.add = add;
   }
}
