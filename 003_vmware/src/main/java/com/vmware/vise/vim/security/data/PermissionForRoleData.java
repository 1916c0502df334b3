package com.vmware.vise.vim.security.data;

import com.vmware.vise.data.common.NameValuePair;

/**
 * The permissions that use a role, with the names of their entities.
 */
public class PermissionForRoleData {
   /** The names of the permissions' entities. */
   public NameValuePair[] names;
   public PermissionData[] permissions;
}
