// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Lacks setters the library has, such as for the password.
 */
public class GuiUnattended extends DynamicData {
   public Password password;
   public boolean autoLogon;
   public int autoLogonCount;
   public int timeZone;

   public Password getPassword() {
      return password;
   }

   public boolean isAutoLogon() {
      return autoLogon;
   }

   public void setAutoLogon(boolean autoLogon) {
      this.autoLogon = autoLogon;
   }

   public void setAutoLogonCount(int autoLogonCount) {
      this.autoLogonCount = autoLogonCount;
   }
}
