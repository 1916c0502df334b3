// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import java.util.Calendar;

import com.vmware.vim.binding.vmodl.DataObject;

public class CustomizationSpecInfo extends DataObject {
   public String changeVersion;
   public String name;
   public String description;
   public String type;
   public Calendar lastUpdateTime;
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public String getType() {
      return type;
   }
}
