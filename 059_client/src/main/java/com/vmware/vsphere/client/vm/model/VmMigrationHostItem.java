/*
 * Holds one host entry for VM migration: the display name, the parent resource pool and host
 * references, and an icon id.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmMigrationHostItem {
   public String name;
   public ManagedObjectReference parentResPoolRef;
   public ManagedObjectReference hostRef;
   public String primaryIconId;

   /**
    * Stores all four arguments as given, with no null checks; the fields stay public and can be
    * changed afterward.
    */
   public VmMigrationHostItem(String name, ManagedObjectReference parentResPoolRef, ManagedObjectReference hostRef,
         String primaryIconId) {
      this.name = name;
      this.parentResPoolRef = parentResPoolRef;
      this.hostRef = hostRef;
      this.primaryIconId = primaryIconId;
   }
}
