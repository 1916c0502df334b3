package com.vmware.vsphere.client.dvportgroup;

/**
 * Specification for deletion of a DistributedVirtualPortGroup.
 */
public class DvPortGroupDeleteSpec {
}
