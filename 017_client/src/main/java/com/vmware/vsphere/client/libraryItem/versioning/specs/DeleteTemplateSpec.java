/*
 * Single-field holder carrying the version id to act on.
 */
package com.vmware.vsphere.client.libraryItem.versioning.specs;

public class DeleteTemplateSpec {
   public String versionId;
}
