package com.vmware.vise.vim.security.data;

/**
 * A permission to remove.
 */
public class RemovePermissionSpec {
   public PermissionData permission;
}
