// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface BootDeviceSystem extends ManagedObject {
   BootDeviceInfo queryBootDevices();
   void updateBootDevice(String key);

   public static class BootDevice extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String description;
   }
}
