/*
 * Sends virtual service dependencies with the common context for validation.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class VServiceValidationSpec {
   public Object[] commonContext;
   public VirtualServiceDependency[] dependencies;
}
