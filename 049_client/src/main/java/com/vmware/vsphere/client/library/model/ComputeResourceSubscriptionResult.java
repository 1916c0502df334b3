package com.vmware.vsphere.client.library.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data container for compute resources of a subscription.
 */
public class ComputeResourceSubscriptionResult {
   /**
    * Resource pool resolved for the subscription; computeResource below holds the compute
    * resource.
    */
   public ManagedObjectReference resourcePool;

   public ManagedObjectReference computeResource;
}
