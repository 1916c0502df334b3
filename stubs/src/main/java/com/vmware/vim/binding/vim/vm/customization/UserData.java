// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class UserData extends DynamicData {
   public String fullName;
   public String orgName;
   public NameGenerator computerName;
   public String productId;
}
