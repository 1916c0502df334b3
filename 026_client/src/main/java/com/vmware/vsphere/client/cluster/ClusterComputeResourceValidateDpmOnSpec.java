/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.vmware.vsphere.client.cluster;

public class ClusterComputeResourceValidateDpmOnSpec {
}
