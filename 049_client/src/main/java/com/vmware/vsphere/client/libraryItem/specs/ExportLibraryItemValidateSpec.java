package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Spec delivered to the server to validate an export session.
 */
public class ExportLibraryItemValidateSpec {
   // Id of the current export session
   public String sessionID;
}
