// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class PasswordField extends DataObject {
   public String value;
   public PasswordField() {
   }
   public PasswordField(String value) {
      this.value = value;
   }
   public String getValue() {
      return value;
   }
}
