package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Class representing the spec for the Dvs host rectify operation.
 *
 */
public class DvsHostRectifySpec {
   /**
    * Host references for the rectify operation. Unlike its sibling specs, this class extends no
    * base class.
    */
   public ManagedObjectReference[] hosts;
}
