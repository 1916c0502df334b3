// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrDiskMigrationAction extends Action {
   public String collectionName;
   public String[] diskIds;
   public ManagedObjectReference source;
   public ManagedObjectReference destination;
   public Float spaceUtilSrcBefore;
   public Float spaceUtilDstBefore;
   public Float spaceUtilSrcAfter;
   public Float spaceUtilDstAfter;
   public Float ioLatencySrcBefore;
   public Float ioLatencyDstBefore;
}
