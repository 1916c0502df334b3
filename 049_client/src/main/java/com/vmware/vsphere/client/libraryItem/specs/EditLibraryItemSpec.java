package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Both fields are null unless set, and neither has a default.
 */
public class EditLibraryItemSpec {
   // Name of the library item
   public String itemName;
   // Description of the library item
   public String itemDescription;
}
