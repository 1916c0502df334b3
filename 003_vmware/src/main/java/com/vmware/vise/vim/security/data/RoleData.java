package com.vmware.vise.vim.security.data;

/**
 * A role: its privileges, and its name and description in the user's language.
 */
public class RoleData {
   public String id;
   public String name;
   /** The role's name in the user's language. */
   public String label;
   /** The role's description in the user's language. */
   public String summary;
   public String[] privilegeIds;
   /** Whether the role is one of the system's, which cannot be changed. */
   public boolean system;
   /** The tenant the role belongs to; null for none. */
   public String tenant;
}
