/*
 * Sends license acceptance with the common context for validation.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class EulaValidationSpec {
   public Object[] commonContext;
   public boolean eulaAccepted;
}
