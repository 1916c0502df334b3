package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specification for deleting files and folders of the datastore the mutation targets.
 */
@Dto
public class DatastoreDeleteFileSpec {
   public ManagedObjectReference sourceDatacenter;
   // The datastore paths of the files to delete
   public String[] targetFiles;
   // The file type of each entry of targetFiles, at the same index
   public String[] fileTypes;
}
