// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public class OptionValue extends DataObject {
   public String key;
   public Object value;
   public OptionValue() {
   }
   public OptionValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }
   public String getKey() {
      return key;
   }
   public Object getValue() {
      return value;
   }
}
