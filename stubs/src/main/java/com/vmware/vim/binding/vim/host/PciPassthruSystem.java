// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PciPassthruSystem extends ManagedObject {
   PciPassthruInfo[] getPciPassthruInfo();
   void refresh();
   void updatePassthruConfig(PciPassthruConfig[] config);
}
