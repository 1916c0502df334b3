// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ApplyProfileProperty extends DynamicData {
   public String propertyName;
   public boolean array;
   public ApplyProfile[] profile;
}
