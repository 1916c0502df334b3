package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Represents a spec specifying additional parameters for editing a virtual
 * machine snapshot. The spec can be used by a mutation provider contribution.
 */
public class VmSnapshotEditSpec {

   /**
    * The VM owning the snapshot; edits read its snapshot property and report results under it.
    */
   public ManagedObjectReference vm;

   /**
	 * @ds.optional
	 */
   @optional
   public String name;

   /**
	 * @ds.optional
	 */
   @optional
   public String description;
}
