// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DataObject;

public class TagInfo extends DataObject {
   public String name;
   public String description;
   public void setName(String name) {
      this.name = name;
   }
   public void setDescription(String description) {
      this.description = description;
   }
}
