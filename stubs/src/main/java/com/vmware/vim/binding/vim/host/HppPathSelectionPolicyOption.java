// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class HppPathSelectionPolicyOption extends DataObject {
   private static final long serialVersionUID = 1L;

   public ExtendedElementDescription policy;
   public HppPspParameterInfo[] paramInfo;

   public static class HppPspParameterInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String paramMapping;
      public ExtendedElementDescription paramDescription;
   }
}
