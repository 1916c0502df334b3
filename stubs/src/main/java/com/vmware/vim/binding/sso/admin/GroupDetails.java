// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class GroupDetails extends DataObject {
   public String description;
   public void setDescription(String description) {
      this.description = description;
   }
}
