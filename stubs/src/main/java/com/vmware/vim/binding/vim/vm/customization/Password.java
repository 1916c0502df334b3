// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Password extends DynamicData {
   public String value;
   public boolean plainText;

   public void setValue(String value) {
      this.value = value;
   }

   public void setPlainText(boolean plainText) {
      this.plainText = plainText;
   }
}
