// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.DynamicData;

public class SpaceLoadBalanceConfig extends DynamicData {
   public String spaceThresholdMode;
   public Integer spaceUtilizationThreshold;
   public Integer freeSpaceThresholdGB;
   public Integer minSpaceUtilizationDifference;

   public enum SpaceThresholdMode {
      freeSpace, utilization;
   }
}
