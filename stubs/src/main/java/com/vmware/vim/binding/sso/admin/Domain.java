// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class Domain extends DataObject {
   public String name;
   public String alias;

   public Domain() {
   }

   public Domain(String name, String alias) {
      this.name = name;
      this.alias = alias;
   }
   public String getName() {
      return name;
   }
   public String getAlias() {
      return alias;
   }
}
