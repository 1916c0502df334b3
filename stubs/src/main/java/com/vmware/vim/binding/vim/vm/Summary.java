// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Holds only the summary parts this project reads, as plain fields; the library's configuration
 * summary has more properties too, such as the name and guest full name.
 */
public class Summary extends DynamicData {
   public RuntimeInfo runtime;
   public ConfigSummary config;
   public StorageSummary storage;
   public QuickStats quickStats;
   public GuestSummary guest;
   public ManagedEntity.Status overallStatus;

   public ConfigSummary getConfig() {
      return config;
   }

   public StorageSummary getStorage() {
      return storage;
   }

   public static class ConfigSummary extends DynamicData {
      public String vmPathName;
      public int memorySizeMB;
      public int numCpu;
      public FaultToleranceConfigInfo ftInfo;
      public boolean template;
   }

   public static class GuestSummary extends DynamicData {
      public String toolsRunningStatus;
      public String toolsVersionStatus2;
   }

   public static class QuickStats extends DynamicData {
      public Integer overallCpuUsage;
      public Integer overallCpuDemand;
      public Integer guestMemoryUsage;
      public Integer hostMemoryUsage;
      public Integer distributedCpuEntitlement;
      public Integer distributedMemoryEntitlement;
      public Integer staticCpuEntitlement;
      public Integer staticMemoryEntitlement;
      public Long privateMemory;
      public Long sharedMemory;
      public Long swappedMemory;
      public Long balloonedMemory;
      public Integer consumedOverheadMemory;
      public Long ftLogBandwidth;
      public Long compressedMemory;
   }

   public static class StorageSummary extends DynamicData {
      public Long committed;
      public Long uncommitted;

      public Long getCommitted() {
         return committed;
      }

      public Long getUncommitted() {
         return uncommitted;
      }
   }
}
