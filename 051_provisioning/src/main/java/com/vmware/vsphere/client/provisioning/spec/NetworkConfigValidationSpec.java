/*
 * Pairs network mapping and IP allocation validation requests into one network configuration
 * check.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class NetworkConfigValidationSpec {
   public NetworkMappingsValidationSpec networkMappingsValidationSpec;
   public IpAllocationValidationSpec ipAllocationValidationSpec;
}
