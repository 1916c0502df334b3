// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.control;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ServiceControlManager extends ManagedObject {
   ManagedObjectReference startService(String serviceId, int arg1);
   ManagedObjectReference stopService(String serviceId, int arg1);
   ManagedObjectReference restartService(String serviceId, int arg1);
   void setStartupType(String serviceId, StartupType startupType);
}
