package com.vmware.vsphere.client.provisioning.spec;

/*
 * Specific info to VA
 */
public class VServiceInfo {
   public VirtualServiceDependency[] dependencies;
}
