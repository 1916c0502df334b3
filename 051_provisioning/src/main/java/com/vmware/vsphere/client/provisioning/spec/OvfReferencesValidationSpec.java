/*
 * Sends descriptor text and selected file names for reference validation.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class OvfReferencesValidationSpec {
   public String descriptorContents;
   public String[] selectedFiles;
}
