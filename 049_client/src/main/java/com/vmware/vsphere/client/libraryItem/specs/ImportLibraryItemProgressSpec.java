package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Spec used in the transfer progress linking schema, this spec is delivered to
 * the server whenever the transfer progresses.
 */
public class ImportLibraryItemProgressSpec {
   // Id of the current upload session
   public String sessionID;

   // Progress of the transfer operation
   public long transferProgress;
}
