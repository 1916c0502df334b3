// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Identification extends DynamicData {
   public String joinWorkgroup;
   public String joinDomain;
   public String domainAdmin;
   public Password domainAdminPassword;

   public Password getDomainAdminPassword() {
      return domainAdminPassword;
   }
}
