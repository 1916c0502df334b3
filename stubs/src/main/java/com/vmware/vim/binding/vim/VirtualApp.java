// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("VirtualApp")
public interface VirtualApp extends ResourcePool {
   ManagedObjectReference getParentFolder();
   VAppConfigInfo getVAppConfig();
   VirtualApp.Summary getSummary();

   public static class Summary extends ResourcePool.Summary {
      public String vAppState;
      public Boolean suspended;
   }
}
