// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ApplyProfile extends DynamicData {
   public Policy[] policy;
   public String profileTypeName;
   public ApplyProfileProperty[] property;
   public Boolean toBeMerged;

   public String getProfileTypeName() {
      return profileTypeName;
   }
}
