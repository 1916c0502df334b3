// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vmodl.DynamicData;

public class GuestAuthentication extends DynamicData {
   public boolean interactiveSession;

   public void setInteractiveSession(boolean interactiveSession) {
      this.interactiveSession = interactiveSession;
   }
}
