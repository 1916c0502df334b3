// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HostAccessManager extends ManagedObject {
   HostAccessManager.LockdownMode getLockdownMode();
   void changeLockdownMode(HostAccessManager.LockdownMode mode);
   String[] queryLockdownExceptions();
   void updateLockdownExceptions(String[] users);

   public enum LockdownMode {
      lockdownDisabled, lockdownNormal, lockdownStrict;
   }
}
