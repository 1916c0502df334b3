// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.FeatureMask;

public class FeatureEVCMode extends ElementDescription {
   public FeatureMask[] mask;
   public FeatureMask[] getMask() {
      return mask;
   }
}
