package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.SharesInfo;

/**
 * Constants of the resource-pool tree snapshot and restore.
 */
public final class Constants {

   /**
    * The configuration a restored pool is created with before its own is applied: no reservation
    * (expandable), no limit and normal shares, for CPU and memory.
    */
   public static final ResourceConfigSpec EMPTY_RESOURCE_CONFIG_SPEC = newEmptyResourceConfigSpec();

   private Constants() {
   }

   private static ResourceConfigSpec newEmptyResourceConfigSpec() {
      ResourceConfigSpec spec = new ResourceConfigSpec();
      spec.setCpuAllocation(newEmptyAllocation());
      spec.setMemoryAllocation(newEmptyAllocation());
      return spec;
   }

   private static ResourceAllocationInfo newEmptyAllocation() {
      SharesInfo shares = new SharesInfo();
      shares.setLevel(SharesInfo.Level.normal);
      ResourceAllocationInfo allocation = new ResourceAllocationInfo();
      allocation.setReservation(0L);
      allocation.setExpandableReservation(true);
      allocation.setLimit(-1L);
      allocation.shares = shares;
      return allocation;
   }
}
