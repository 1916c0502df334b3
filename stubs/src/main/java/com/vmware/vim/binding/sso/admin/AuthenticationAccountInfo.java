// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class AuthenticationAccountInfo extends DataObject {
   public String userName;
   public String spn;
   public boolean useMachineAccount;
   public String getUserName() {
      return userName;
   }
   public String getSpn() {
      return spn;
   }
   public boolean isUseMachineAccount() {
      return useMachineAccount;
   }
}
