package com.vmware.vise.vim.security.data;

/**
 * A role to remove.
 */
public class RemoveRoleSpec {
   public String roleId;
}
