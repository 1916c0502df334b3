// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AnswerFileStatusResult extends DynamicData {
   public ManagedObjectReference host;
   public String status;

   public String getStatus() {
      return status;
   }
}
