// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SystemManagementService extends ManagedObject {
   void joinActiveDirectory(String string, String arg1, String arg2, String arg3);
   void leaveActiveDirectory(String string, String arg1);
   ActiveDirectoryJoinInfo getActiveDirectoryJoinStatus();
}
