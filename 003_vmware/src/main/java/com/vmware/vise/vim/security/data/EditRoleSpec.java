package com.vmware.vise.vim.security.data;

/**
 * The new name, description and privileges of a role.
 */
public class EditRoleSpec {
   public String roleId;
   public String roleName;
   public String roleDescription;
   /** The ids of the role's privileges. */
   public String[] privileges;
}
