package com.vmware.vsphere.client.storagedrs;

import com.vmware.vim.binding.vim.storageDrs.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreClusterSpec {

   // Existing name is provided when Datastore Cluster already exists for rename.
   // New name is provided when Datastore Cluster is new and needs to be created.
   public String name;

   public ManagedObjectReference parent;

   public boolean modify;

   public ConfigSpec configSpec;

   public ManagedObjectReference[] datastores;
}
