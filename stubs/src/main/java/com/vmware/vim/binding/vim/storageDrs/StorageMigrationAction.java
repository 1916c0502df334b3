// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageMigrationAction extends Action {
   public ManagedObjectReference vm;
   public RelocateSpec relocateSpec;
   public ManagedObjectReference source;
   public ManagedObjectReference destination;
   public Float spaceUtilSrcBefore;
   public Float spaceUtilDstBefore;
   public Float spaceUtilSrcAfter;
   public Float spaceUtilDstAfter;
   public Float ioLatencySrcBefore;
   public Float ioLatencyDstBefore;
}
