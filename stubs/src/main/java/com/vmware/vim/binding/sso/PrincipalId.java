// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.vmodl.DataObject;

public class PrincipalId extends DataObject {
   public String name;
   public String domain;

   public PrincipalId() {
   }

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getDomain() {
      return domain;
   }
   public void setDomain(String domain) {
      this.domain = domain;
   }
}
