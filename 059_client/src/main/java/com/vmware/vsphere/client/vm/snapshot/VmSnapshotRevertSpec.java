package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Represents a spec specifying additional parameters to be used when reverting
 * a virtual machine to a snapshot or to the current snapshot. The spec can be
 * used by a mutation provider contribution.
 */
public class VmSnapshotRevertSpec {

   /**
    * @ds.optional
    */
   @optional
   public ManagedObjectReference host;

   /**
    * Defaults to false; passed unchanged to both snapshot revert and current-snapshot revert.
    */
   public boolean suppressPowerOn = false;
}
