// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class IdentitySource extends DataObject {
   public String name;
   public Domain[] domains;

   public IdentitySource() {
   }

   public IdentitySource(String name, Domain[] domains) {
      this.name = name;
      this.domains = domains;
   }
   public String getName() {
      return name;
   }
   public Domain[] getDomains() {
      return domains;
   }
}
