// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class UserSession extends DataObject {
   public String key;
   public String userName;
   public String fullName;
   public Calendar loginTime;
   public Calendar lastActiveTime;
   public String locale;
   public String messageLocale;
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
