// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.vm.device.VirtualDiskId;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Pairs a reason with per-VM fault lists; the constructors and getters store and return the given
 * arrays as they are.
 */
public class DrsFaults extends DynamicData {
   public String reason;
   public FaultsByVm[] faultsByVm;

   public DrsFaults() {
   }

   public DrsFaults(String reason, FaultsByVm[] faultsByVm) {
      this.reason = reason;
      this.faultsByVm = faultsByVm;
   }

   public String getReason() {
      return reason;
   }

   public FaultsByVm[] getFaultsByVm() {
      return faultsByVm;
   }

   public static class FaultsByVm extends DynamicData {
      public ManagedObjectReference vm;
      public Exception[] fault;

      public FaultsByVm() {
      }

      public FaultsByVm(ManagedObjectReference vm, Exception[] fault) {
         this.vm = vm;
         this.fault = fault;
      }

      public ManagedObjectReference getVm() {
         return vm;
      }

      public Exception[] getFault() {
         return fault;
      }
   }

   public static class FaultsByVirtualDisk extends FaultsByVm {
      public VirtualDiskId disk;

      public VirtualDiskId getDisk() {
         return disk;
      }
   }
}
