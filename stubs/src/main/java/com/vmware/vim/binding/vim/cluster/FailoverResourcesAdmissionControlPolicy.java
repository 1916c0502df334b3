// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class FailoverResourcesAdmissionControlPolicy extends DasAdmissionControlPolicy {
   public int cpuFailoverResourcesPercent;
   public int memoryFailoverResourcesPercent;
   public Boolean autoComputePercentages;

   public int getCpuFailoverResourcesPercent() {
      return cpuFailoverResourcesPercent;
   }

   public int getMemoryFailoverResourcesPercent() {
      return memoryFailoverResourcesPercent;
   }
}
