/*
 * Has the same fields as the copy spec, used here for a move: source paths and types, the source
 * datacenter, the destination path and datastore, and the overwrite and preserve-path flags.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreFileMoveSpec {
   public String[] sourcePaths;
   public String[] sourceFileTypes;
   public ManagedObjectReference sourceDatacenter;
   public String destinationPath;
   public ManagedObjectReference destinationDatastore;
   public boolean overwrite;
   public boolean preservePath;
   public boolean waitTasksToComplete = false;
}
