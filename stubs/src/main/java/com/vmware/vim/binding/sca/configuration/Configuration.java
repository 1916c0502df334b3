// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.vmodl.DataObject;

public class Configuration extends DataObject {
   public Parameter[] parameters;
   public Parameter[] getParameters() {
      return parameters;
   }
}
