// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DasVmConfigInfo extends DynamicData {
   public ManagedObjectReference key;
   public DasVmSettings dasSettings;

   public ManagedObjectReference getKey() {
      return key;
   }

   public DasVmSettings getDasSettings() {
      return dasSettings;
   }
}
