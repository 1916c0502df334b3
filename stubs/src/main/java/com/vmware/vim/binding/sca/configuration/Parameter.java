// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.vmodl.DataObject;

public class Parameter extends DataObject {
   public String name;
   public String value;
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getValue() {
      return value;
   }
   public void setValue(String value) {
      this.value = value;
   }
}
