// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RoleManagementService extends ManagedObject {
   boolean hasAdministratorRole(PrincipalId principal);
   boolean hasRegularUserRole(PrincipalId principal);
   boolean setRole(PrincipalId principal, String role);
   public enum Role {
      Administrator, RegularUser, GuestUser;
   }
}
