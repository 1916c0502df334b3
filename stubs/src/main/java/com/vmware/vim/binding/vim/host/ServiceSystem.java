// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceSystem extends ManagedObject {
   ServiceInfo getServiceInfo();
   void refresh();
   void start(String id);
   void stop(String id);
   void restart(String id);
   void updatePolicy(String id, String policy);
}
