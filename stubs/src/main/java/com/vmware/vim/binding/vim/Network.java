// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("Network")
public interface Network extends ManagedEntity {
   Summary getSummary();
   public static class Summary extends DataObject {
      public ManagedObjectReference network;
      public String name;
      public boolean accessible;
      public String ipPoolName;
   }
}
