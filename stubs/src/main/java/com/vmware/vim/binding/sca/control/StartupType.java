// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.control;

import com.vmware.vim.binding.vmodl.DataObject;

public class StartupType extends DataObject {
   public String choice;

   public StartupType() {
   }

   public StartupType(String choice) {
      this.choice = choice;
   }
}
