// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Extends DynamicData directly and declares name and configurationTag itself, whereas the public
 * class inherits those two fields from its target-info base class.
 */
public class DatastoreInfo extends DynamicData {
   public String name;
   public String[] configurationTag;
   public Datastore.Summary datastore;
   public Datastore.Capability capability;
   public long maxFileSize;
   public Long maxVirtualDiskCapacity;
   public Long maxPhysicalRDMFileSize;
   public Long maxVirtualRDMFileSize;
   public String mode;
   public String vStorageSupport;

   public DatastoreInfo() {
   }

   public DatastoreInfo(String name, String[] configurationTag, Datastore.Summary datastore,
         Datastore.Capability capability, long maxFileSize, Long maxVirtualDiskCapacity,
         Long maxPhysicalRDMFileSize, Long maxVirtualRDMFileSize, String mode, String vStorageSupport) {
      this.name = name;
      this.configurationTag = configurationTag;
      this.datastore = datastore;
      this.capability = capability;
      this.maxFileSize = maxFileSize;
      this.maxVirtualDiskCapacity = maxVirtualDiskCapacity;
      this.maxPhysicalRDMFileSize = maxPhysicalRDMFileSize;
      this.maxVirtualRDMFileSize = maxVirtualRDMFileSize;
      this.mode = mode;
      this.vStorageSupport = vStorageSupport;
   }

   public Datastore.Summary getDatastore() {
      return datastore;
   }
}
