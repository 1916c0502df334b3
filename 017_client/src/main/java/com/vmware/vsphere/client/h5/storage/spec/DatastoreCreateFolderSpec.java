package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specification for creating a folder on the datastore the mutation targets.
 */
@Dto
public class DatastoreCreateFolderSpec {
   public ManagedObjectReference datacenter;
   // The folder's datastore path
   public String folderName;
   public boolean isRootFolder;
   // The storage policy of the folder (top-level folders created through the namespace manager)
   public String policy;
   public boolean createParentDirectories;
   public boolean supportTopLevelDirectoryCreate;
}
