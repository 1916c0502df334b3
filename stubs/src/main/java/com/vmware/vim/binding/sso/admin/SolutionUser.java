// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.DataObject;

public class SolutionUser extends DataObject {
   public PrincipalId id;
   public PrincipalId alias;
   public SolutionDetails details;
   public boolean disabled;
}
