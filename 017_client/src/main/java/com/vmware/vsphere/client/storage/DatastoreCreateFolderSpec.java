package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreCreateFolderSpec {
   public ManagedObjectReference datacenter;
   public ManagedObjectReference datastore;
   // Stores the folder name only
   public String folderName;
   /**
    * The boolean flags all default to false, so each option must be set explicitly.
    */
   public boolean isRootFolder;
   // Describes the storage policy to be used for the folder
   public String policy;
   public boolean createParentDirectories;
   public boolean supportTopLevelDirectoryCreate;
}
