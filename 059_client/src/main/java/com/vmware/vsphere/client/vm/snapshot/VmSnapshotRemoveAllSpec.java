package com.vmware.vsphere.client.vm.snapshot;

/**
 * Represents a spec specifying additional parameters for removing all the 
 * virtual machine snapshots. The spec can be used by a mutation provider 
 * contribution. 
 */
public class VmSnapshotRemoveAllSpec {

}
