package com.vmware.vsphere.client.vm.snapshot;

/**
 * Represents a spec specifying additional parameters for removing a virtual
 * machine snapshot. The spec can be used by a mutation provider contribution.
 */
public class VmSnapshotRemovalSpec {

   /**
    * Defaults remove only this snapshot and consolidate disks afterwards.
    */
   public boolean removeChildren = false;
   public Boolean consolidate = true;
}
