// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Policy extends DynamicData {
   public String id;
   public PolicyOption policyOption;

   public PolicyOption getPolicyOption() {
      return policyOption;
   }
}
