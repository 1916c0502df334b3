package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Spec used to synchronize a library item.
 */
public class SyncLibraryItemSpec {
   // Whether the optional files of the item are synchronized as well
   public boolean syncOptionalFiles;
}
