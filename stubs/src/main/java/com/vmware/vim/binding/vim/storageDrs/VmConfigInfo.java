// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmConfigInfo extends DynamicData {
   public ManagedObjectReference vm;
   public Boolean enabled;
   public String behavior;
   public Boolean intraVmAffinity;
   public VirtualDiskAntiAffinityRuleSpec intraVmAntiAffinity;

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }

   public VirtualDiskAntiAffinityRuleSpec getIntraVmAntiAffinity() {
      return intraVmAntiAffinity;
   }

   public void setIntraVmAntiAffinity(VirtualDiskAntiAffinityRuleSpec intraVmAntiAffinity) {
      this.intraVmAntiAffinity = intraVmAntiAffinity;
   }
}
