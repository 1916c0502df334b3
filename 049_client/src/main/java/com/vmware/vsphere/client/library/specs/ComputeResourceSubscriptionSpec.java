package com.vmware.vsphere.client.library.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Subscription specification DTO for obtaining the compute resource (resource
 * pool or host) from target ref
 */
public class ComputeResourceSubscriptionSpec {
   /**
    * Inventory object from which the resource pool or host is resolved.
    */
   public ManagedObjectReference targetRef;
}
