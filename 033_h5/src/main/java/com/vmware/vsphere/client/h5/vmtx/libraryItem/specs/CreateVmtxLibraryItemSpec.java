package com.vmware.vsphere.client.h5.vmtx.libraryItem.specs;

import com.vmware.vcenter.vm_template.LibraryItemsTypes;

import java.net.URI;
import java.util.Map;

/**
 * CreateVmtxLibrary item specification used to clone a VM to a VMTX template
 * during creation of a library item.
 */
public class CreateVmtxLibraryItemSpec {

   /**
    * Required. Its id becomes the target library, and its node UUID routes the create call.
    */
   public URI contentLibrary;

   public String name;

   public String description;

   public LibraryItemsTypes.CreateSpecVmHomeStorage vmHomeStorage;

   public LibraryItemsTypes.CreateSpecDiskStorage diskStorage;

   public Map<String, LibraryItemsTypes.CreateSpecDiskStorage> diskStorageOverrides;

   public String folder;

   /**
    * Only the first non-null of host, cluster and resourcePool is used, in that order.
    */
   public String host;

   public String cluster;

   public String resourcePool;
}
