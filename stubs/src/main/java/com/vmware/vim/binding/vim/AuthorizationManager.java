// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface AuthorizationManager extends ManagedObject {
   Role[] getRoleList();
   void setEntityPermissions(ManagedObjectReference entity, Permission[] permission);
   void removeEntityPermission(ManagedObjectReference entity, String user, boolean isGroup);
   Permission[] retrieveRolePermissions(int roleId);
   public static class Permission extends DataObject {
      public ManagedObjectReference entity;
      public String principal;
      public boolean group;
      public int roleId;
      public boolean propagate;
      public ManagedObjectReference getEntity() {
         return entity;
      }
   }
   public static class Role extends DataObject {
      public boolean system;
      public int roleId;
      public String name;
      public String[] privilege;
   }
}
