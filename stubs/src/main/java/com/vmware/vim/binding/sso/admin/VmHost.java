// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class VmHost extends DataObject {
   public String hostName;
   public boolean domainController;
}
