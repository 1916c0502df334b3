// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class OvfSectionInfo extends DataObject {
   public String type;
   public Integer key;
   public String namespace;
   public String contents;
   public String getContents() {
      return contents;
   }
   public void setContents(String contents) {
      this.contents = contents;
   }
}
