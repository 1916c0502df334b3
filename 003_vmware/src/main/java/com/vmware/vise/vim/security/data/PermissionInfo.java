package com.vmware.vise.vim.security.data;

/**
 * A permission with the name of its role in the user's language.
 */
public class PermissionInfo {
   public PermissionData permission;
   /** The name of the permission's role. */
   public String label;
}
