/*
 * Carries a target version id together with a free-text note.
 */
package com.vmware.vsphere.client.libraryItem.versioning.specs;

public class RevertSpec {
   public String versionId;
   public String note;
}
