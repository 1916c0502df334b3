// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class PolicyOption extends DynamicData {
   public String id;
   public KeyAnyValue[] parameter;

   public KeyAnyValue[] getParameter() {
      return parameter;
   }
}
