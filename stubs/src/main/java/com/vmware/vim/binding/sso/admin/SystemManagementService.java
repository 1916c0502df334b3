// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SystemManagementService extends ManagedObject {
   void joinActiveDirectory(String userName, String password, String domain, String organizationalUnit);
   void leaveActiveDirectory(String userName, String password);
   ActiveDirectoryJoinInfo getActiveDirectoryJoinStatus();
}
