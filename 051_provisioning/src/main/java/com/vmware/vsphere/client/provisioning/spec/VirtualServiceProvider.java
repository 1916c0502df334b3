/*
 * Names a virtual service provider and gives its key.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class VirtualServiceProvider {
   public String name;
   public String key;
}
