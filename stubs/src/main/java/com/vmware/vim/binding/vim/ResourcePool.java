// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("ResourcePool")
public interface ResourcePool extends ManagedEntity {
   ManagedObjectReference getOwner();
   void getOwner(Future<ManagedObjectReference> result);
   ManagedObjectReference[] getVm();
   void getVm(Future<ManagedObjectReference[]> result);
   ManagedObjectReference[] getResourcePool();
   ResourceConfigSpec getConfig();
   RuntimeInfo getRuntime();
   Summary getSummary();
   ManagedObjectReference moveInto(ManagedObjectReference[] list);
   ManagedObjectReference createResourcePool(String name, ResourceConfigSpec spec);
   void updateChildResourceConfiguration(ResourceConfigSpec[] spec);
   void updateConfig(String name, ResourceConfigSpec config);
   ManagedObjectReference registerVm(String path, String name, ManagedObjectReference host);
   ManagedObjectReference createVm(com.vmware.vim.binding.vim.vm.ConfigSpec config, ManagedObjectReference host);
   public static class ResourceUsage extends DataObject {
      public long reservationUsed;
      public long reservationUsedForVm;
      public long unreservedForPool;
      public long unreservedForVm;
      public long overallUsage;
      public long maxUsage;
   }
   public static class RuntimeInfo extends DataObject {
      public ResourceUsage memory;
      public ResourceUsage cpu;
      public ManagedEntity.Status overallStatus;
      public String sharesScalable;
   }
   public static class Summary extends DataObject {
      public QuickStats quickStats;
      public Integer configuredMemoryMB;
      public static class QuickStats extends DataObject {
         public Long overallCpuUsage;
         public Long overallCpuDemand;
         public Long guestMemoryUsage;
         public Long hostMemoryUsage;
         public Long staticCpuEntitlement;
         public Long staticMemoryEntitlement;
         public Long privateMemory;
         public Long sharedMemory;
         public Long swappedMemory;
         public Long balloonedMemory;
         public Long consumedOverheadMemory;
         public Long compressedMemory;
      }
   }
}
