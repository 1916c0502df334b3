/*
 * Builds a ResourceConfigSpec for a new child resource pool, with CPU and memory set to the same
 * default allocation.
 */
package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.SharesInfo;

/**
 * Helper class for Resource Pool operations.
 *
 */
public class RpUtil {

   /**
    * Creates a config spec for a child resource pool with default values.
    */
   public static ResourceConfigSpec createChildResourcePoolSpec() {
      ResourceConfigSpec rpSpec = new ResourceConfigSpec();
      
      rpSpec.cpuAllocation = new ResourceAllocationInfo();
      // In the vSphere API, a limit of -1 means unlimited, and a reservation of 0 with
      // expandableReservation set to true lets the pool borrow unreserved capacity from its
      // parent.
      rpSpec.cpuAllocation.limit = -1L;
      rpSpec.cpuAllocation.reservation = 0L;
      rpSpec.cpuAllocation.expandableReservation = true;
      rpSpec.cpuAllocation.shares = new SharesInfo();
      // With level normal, the share count comes from the level, so the 0 below only matters if
      // the level is changed to custom.
      rpSpec.cpuAllocation.shares.level = SharesInfo.Level.normal;
      rpSpec.cpuAllocation.shares.shares = 0;
      
      // Memory repeats the CPU defaults, so the new pool is unconstrained in both until the caller
      // edits the spec.
      rpSpec.memoryAllocation = new ResourceAllocationInfo();
      rpSpec.memoryAllocation.limit = -1L;
      rpSpec.memoryAllocation.reservation = 0L;
      rpSpec.memoryAllocation.expandableReservation = true;
      rpSpec.memoryAllocation.shares = new SharesInfo();
      rpSpec.memoryAllocation.shares.level = SharesInfo.Level.normal;
      rpSpec.memoryAllocation.shares.shares = 0;
      
      return rpSpec;
   }
}
