package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Holds only the update session id, which is null unless set.
 */
public class ImportLibraryItemUpdateSessionSpec {
   // Id of the current update session
   public String updateSessionID;
}
