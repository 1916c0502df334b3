// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ResourceConfigSpec extends DataObject {
   public ManagedObjectReference entity;
   public String changeVersion;
   public ResourceAllocationInfo cpuAllocation;
   public ResourceAllocationInfo memoryAllocation;
   public String scaleDescendantsShares;
   public void setEntity(ManagedObjectReference entity) {
      this.entity = entity;
   }
   public void setChangeVersion(String changeVersion) {
      this.changeVersion = changeVersion;
   }
   public ResourceAllocationInfo getCpuAllocation() {
      return cpuAllocation;
   }
   public void setCpuAllocation(ResourceAllocationInfo cpuAllocation) {
      this.cpuAllocation = cpuAllocation;
   }
   public ResourceAllocationInfo getMemoryAllocation() {
      return memoryAllocation;
   }
   public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) {
      this.memoryAllocation = memoryAllocation;
   }
   public String getScaleDescendantsShares() {
      return scaleDescendantsShares;
   }
   public void setScaleDescendantsShares(String scaleDescendantsShares) {
      this.scaleDescendantsShares = scaleDescendantsShares;
   }
   /**
    * Only scaleCpuAndMemoryShares is listed here; the vSphere API also defines disabled.
    */
   public enum ScaleSharesBehavior {
      scaleCpuAndMemoryShares;
   }
}
