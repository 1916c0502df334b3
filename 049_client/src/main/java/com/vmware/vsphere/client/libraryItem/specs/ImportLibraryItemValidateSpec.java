package com.vmware.vsphere.client.libraryItem.specs;

/**
 * isUpdate defaults to false, and vmdkFiles stays null unless set.
 */
public class ImportLibraryItemValidateSpec {
   // Id of the library item update session.
   public String sessionID;

   // Define if we are validating an update session
   public boolean isUpdate = false;

   // VMDK files that are active for the update session
   public String[] vmdkFiles;
}
