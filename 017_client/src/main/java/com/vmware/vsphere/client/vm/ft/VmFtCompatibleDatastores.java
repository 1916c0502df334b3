package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds a collection of datastores that must be available on the
 * secondary host when creating secondary VM
 */
public class VmFtCompatibleDatastores {

   /**
    * This is the host you want to put the primary VM on.
    */
   public ManagedObjectReference primaryHost;
   
   /**
    * The set of datastores containing shared VM metadata files
    */
   public DatastoreInfo[] metadataDatastores;

   /**
    * The set of datastores containing shared configuration files
    */
   public DatastoreInfo[] secondaryConfigDatastores;

   /**
    * The set of datastores containing read-only VM disks
    */
   public DatastoreInfo[] secondaryDiskDatastores;
}
