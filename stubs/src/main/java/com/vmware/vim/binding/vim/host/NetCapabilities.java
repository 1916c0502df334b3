// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NetCapabilities extends DataObject {
   private static final long serialVersionUID = 1L;

   public boolean usesServiceConsoleNic;
   public String[] nicTeamingPolicy;
   public boolean supportsVlan;
   public Boolean ipV6Supported;
}
