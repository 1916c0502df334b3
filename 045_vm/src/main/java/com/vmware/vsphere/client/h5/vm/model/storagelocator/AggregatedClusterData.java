/*
 * Holds a PMEM flag and a common parent cluster reference.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AggregatedClusterData {
   public boolean isVsanPmemEnabled;
   public ManagedObjectReference commonParentCluster;
}
