// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ResourcePlanningManager extends ManagedObject {
   DatabaseSizeEstimate estimateDatabaseSize(DatabaseSizeParam dbSizeParam);
   public static class DatabaseSizeEstimate extends DataObject {
      public long size;
   }
   public static class DatabaseSizeParam extends DataObject {
      public InventoryDescription inventoryDesc;
      public PerfStatsDescription perfStatsDesc;
   }
   public static class InventoryDescription extends DataObject {
      public int numHosts;
      public int numVirtualMachines;
      public Integer numResourcePools;
      public Integer numClusters;
      public Integer numCpuDev;
      public Integer numNetDev;
      public Integer numDiskDev;
   }
   public static class PerfStatsDescription extends DataObject {
      public HistoricalInterval[] intervals;
   }
}
