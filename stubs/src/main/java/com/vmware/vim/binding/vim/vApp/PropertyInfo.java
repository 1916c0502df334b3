// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public class PropertyInfo extends DataObject {
   public String id;
   public String type;
   public String value;
   public int key;
   public String category;
   public String label;
   public String getCategory() {
      return category;
   }
   public String getLabel() {
      return label;
   }
}
