package com.vmware.vise.vim.security.data;

/**
 * A permission: a principal (user or group) has a role on an entity (an
 * inventory object, or the global root), and maybe on the entity's
 * descendants.
 */
public class PermissionData {
   /** The permission's id; null for a permission of the manager server. */
   public String id;
   public Object entity;
   public String principal;
   /** Whether the principal is a group. */
   public boolean group;
   public String roleId;
   /** Whether the permission holds on the entity's descendants too. */
   public boolean propagate;
}
