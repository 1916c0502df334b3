package com.vmware.vise.vim.security.data;

/**
 * A role to create.
 */
public class CreateRoleSpec {
   public String roleName;
   public String description;
   /** The ids of the role's privileges. */
   public String[] privileges;
}
