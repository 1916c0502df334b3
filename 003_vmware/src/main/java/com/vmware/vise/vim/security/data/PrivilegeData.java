package com.vmware.vise.vim.security.data;

/**
 * A privilege: its id, name, group and description.
 */
public class PrivilegeData {
   public String id;
   public String name;
   /** The id of the privilege's group. */
   public String group;
   public String description;
}
