// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class UserSession extends DataObject {
   public String key;
   public String userName;
   public String locale;
   public String getLocale() {
      return locale;
   }
   public String getKey() {
      return key;
   }
   public String getUserName() {
      return userName;
   }
}
