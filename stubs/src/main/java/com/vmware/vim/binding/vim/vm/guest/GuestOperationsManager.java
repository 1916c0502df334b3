// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface GuestOperationsManager extends ManagedObject {
   ManagedObjectReference getAuthManager();
   ManagedObjectReference getFileManager();
   ManagedObjectReference getProcessManager();
   ManagedObjectReference getAliasManager();
}
