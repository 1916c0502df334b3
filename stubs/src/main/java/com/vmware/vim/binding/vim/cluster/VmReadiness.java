// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VmReadiness extends DynamicData {
   public String readyCondition;
   public Integer postReadyDelay;

   public enum ReadyCondition {
      appHbStatusGreen, guestHbStatusGreen, none, poweredOn, useClusterDefault;
   }
}
