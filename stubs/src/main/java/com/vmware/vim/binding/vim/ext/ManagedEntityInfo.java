// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.ext;

import com.vmware.vim.binding.vmodl.DataObject;

public class ManagedEntityInfo extends DataObject {
   public String type;
   public String smallIconUrl;
   public String iconUrl;
   public String description;
   public String getType() {
      return type;
   }
   public void setType(String type) {
      this.type = type;
   }
   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }
}
