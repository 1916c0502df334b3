package com.vmware.vsphere.client.permission;

/**
 * Permission item model for displaying a single permission in a list.
 */
public class PermissionItemData {

   public String principal;
   public boolean isGroup;
   public String role;
   public String entityName;
   public String entityId;
   public String entityType;
   public boolean isRootFolder;
   /**
    * Unless set, an item is not global, not defined on the current object, and propagates to
    * children.
    */
   public boolean isGlobal = false;
   public boolean isDefinedOnCurrentObject = false;
   public boolean propagateToChildren = true;
   public String permissionId;
   public String roleId;

}
