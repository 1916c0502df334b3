package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreDeleteFileSpec {
   /**
    * All fields start null until the caller sets them.
    */
   public ManagedObjectReference sourceDatacenter;
   // Describes the filesystem paths of files to be deleted.
   public String[] targetFiles;
   // Describes the types of the files to be deleted.
   public String[] fileTypes;
}
