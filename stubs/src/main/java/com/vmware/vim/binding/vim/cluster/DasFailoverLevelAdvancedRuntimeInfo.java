// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DasFailoverLevelAdvancedRuntimeInfo extends DasAdvancedRuntimeInfo {
   public int totalVms;
   public VmSlots[] vmsRequiringMultipleSlots;

   public VmSlots[] getVmsRequiringMultipleSlots() {
      return vmsRequiringMultipleSlots;
   }

   public static class VmSlots extends DynamicData {
      public ManagedObjectReference vm;
      public int slots;
   }
}
