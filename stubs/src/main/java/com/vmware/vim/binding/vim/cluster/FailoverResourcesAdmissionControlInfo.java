// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class FailoverResourcesAdmissionControlInfo extends DasAdmissionControlInfo {
   public int currentCpuFailoverResourcesPercent;
   public int currentMemoryFailoverResourcesPercent;
   public Integer currentPMemFailoverResourcesPercent;
}
