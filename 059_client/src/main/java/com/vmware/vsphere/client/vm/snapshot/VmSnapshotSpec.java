package com.vmware.vsphere.client.vm.snapshot;

/**
 * Represents a spec specifying additional parameters for creating a virtual
 * machine snapshot. The spec can be used by a mutation provider contribution.
 */
public class VmSnapshotSpec extends VmSnapshotEditSpec {
   /**
    * Passed in this order to createSnapshot and to the scheduled CreateSnapshot_Task.
    */
   public boolean memory;
   public boolean quiesce;

   
}
