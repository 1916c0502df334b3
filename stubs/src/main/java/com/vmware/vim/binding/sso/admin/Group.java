// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.DataObject;

public class Group extends DataObject {
   public PrincipalId id;
   public GroupDetails details;
   public PrincipalId getId() {
      return id;
   }
   public void setId(PrincipalId id) {
      this.id = id;
   }
   public GroupDetails getDetails() {
      return details;
   }
   public void setDetails(GroupDetails details) {
      this.details = details;
   }
}
