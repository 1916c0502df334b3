/*
 * Serializable data object carrying a file copy request: source paths and file types, a source
 * datacenter, a destination path and datastore, and overwrite and path-preservation flags.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class DatastoreFileCopySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String[] sourcePaths;

   public String[] sourceFileTypes;

   public ManagedObjectReference sourceDatacenter;

   public String destinationPath;

   public ManagedObjectReference destinationDatastore;

   public boolean overwrite;

   public boolean preservePath;

   /**
    * Set to false, matching a boolean's default, so waiting for the copy tasks happens only when a
    * caller sets it.
    */
   public boolean waitTasksToComplete = false;
}
