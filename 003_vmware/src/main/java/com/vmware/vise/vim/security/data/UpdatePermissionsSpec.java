package com.vmware.vise.vim.security.data;

/**
 * Permissions to add or change.
 */
public class UpdatePermissionsSpec {
   public PermissionData[] permissions;
}
