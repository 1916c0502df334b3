// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.CpuIdInfo;
import com.vmware.vim.binding.vim.host.FeatureMask;

public class EVCMode extends ElementDescription {
   public String vendor;
   public CpuIdInfo[] guaranteedCPUFeatures;
   public FeatureMask[] featureMask;
   public String getVendor() {
      return vendor;
   }
   public CpuIdInfo[] getGuaranteedCPUFeatures() {
      return guaranteedCPUFeatures;
   }
   public FeatureMask[] getFeatureMask() {
      return featureMask;
   }
}
