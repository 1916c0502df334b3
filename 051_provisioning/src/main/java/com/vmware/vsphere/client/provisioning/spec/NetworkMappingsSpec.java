/*
 * Holds the set of source-to-target network mappings to apply.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class NetworkMappingsSpec {
   public NetworkMapping[] networkMappings;
}
