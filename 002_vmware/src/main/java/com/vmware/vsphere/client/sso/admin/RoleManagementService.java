/*
 * Service contract for SSO roles: it lists role names, sets or reads a principal's role, and
 * checks the administrator or user role for a principal or a set of groups.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vise.core.model.service;

import java.util.Set;

@service
public interface RoleManagementService {

   public String[] getRoles();

   public boolean setRole(PrincipalId user, String role) throws Exception;

   public String getRole(PrincipalId user);

   public boolean hasAdministratorRole(PrincipalId user);

   public boolean hasAdministratorRole(Set<String> groups);

   public boolean hasUserRole(PrincipalId user);
}
