/*
 * Names a datacenter and a set of datastore paths; a subclass adds a flag to always transfer
 * through VC.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Specification to find file paths.
 */
@Dto
public class DatastoreFilePathsSpec {
   public ManagedObjectReference datacenter;
   public String[] datastorePaths;
   /**
    * Plain boolean, so it is false when unset.
    */
   public boolean isStreamFormat;
}
