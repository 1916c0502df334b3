/*
 * Single-field holder carrying the template id to act on.
 */
package com.vmware.vsphere.client.libraryItem.versioning.specs;

public class DiscardVmSpec {
   public String templateId;
}
