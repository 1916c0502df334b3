// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.action;

import com.vmware.vim.binding.vmodl.DataObject;

public class MethodActionArgument extends DataObject {
   public Object value;
   public MethodActionArgument() {
   }
   public MethodActionArgument(Object value) {
      this.value = value;
   }
   public Object getValue() {
      return value;
   }
   public void setValue(Object value) {
      this.value = value;
   }
}
