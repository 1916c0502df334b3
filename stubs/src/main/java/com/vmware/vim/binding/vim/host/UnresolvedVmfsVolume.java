// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class UnresolvedVmfsVolume extends DataObject {
   private static final long serialVersionUID = 1L;

   public UnresolvedVmfsExtent[] extent;
   public String vmfsLabel;
   public String vmfsUuid;
   public UnresolvedVmfsVolume.ResolveStatus resolveStatus;

   public static class ResolveStatus extends DataObject {
      private static final long serialVersionUID = 1L;
   }
}
