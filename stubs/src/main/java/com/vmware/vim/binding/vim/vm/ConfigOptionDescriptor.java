// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigOptionDescriptor extends DynamicData {
   public String key;
   public ManagedObjectReference[] host;
   public boolean createSupported;
   public Boolean runSupported;
   public Boolean upgradeSupported;

   public ManagedObjectReference[] getHost() {
      return host;
   }
}
