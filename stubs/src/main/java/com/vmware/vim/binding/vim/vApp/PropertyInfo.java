// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class PropertyInfo extends DataObject {
   public int key;
   public String id;
   public String category;
   public String label;
   public String type;
   public String value;
   public String getCategory() {
      return category;
   }
   public String getLabel() {
      return label;
   }
}
