// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vim.ext.ManagedByInfo;

public class VAppConfigInfo extends VmConfigInfo {
   public ManagedByInfo managedBy;
}
