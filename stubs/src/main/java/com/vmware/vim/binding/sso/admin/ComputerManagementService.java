// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ComputerManagementService extends ManagedObject {
   VmHost[] getComputers(boolean arg0);
}
