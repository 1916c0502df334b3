// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class ActiveDirectoryJoinInfo extends DataObject {
   public String joinStatus;
   public String name;
   public String alias;
   public String dn;
   public String getJoinStatus() {
      return joinStatus;
   }
   public String getName() {
      return name;
   }
   public String getAlias() {
      return alias;
   }
   public String getDn() {
      return dn;
   }
   public enum JoinStatus {
      ACTIVE_DIRECTORY_JOIN_STATUS_DOMAIN;
   }
}
