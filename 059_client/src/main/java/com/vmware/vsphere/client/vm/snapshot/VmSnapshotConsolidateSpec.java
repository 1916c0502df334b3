package com.vmware.vsphere.client.vm.snapshot;

/**
 * Represents a spec specifying additional parameters for consolidating the
 * disks of a virtual machine (collapsing redundant snapshots).
 */
public class VmSnapshotConsolidateSpec {

}
