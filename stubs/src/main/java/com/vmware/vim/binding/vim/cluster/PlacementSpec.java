// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Public fields describing a placement request, with no accessors or checks.
 */
public class PlacementSpec extends DynamicData {
   public VirtualMachine.MovePriority priority;
   public ManagedObjectReference vm;
   public ConfigSpec configSpec;
   public RelocateSpec relocateSpec;
   public ManagedObjectReference[] hosts;
   public ManagedObjectReference[] storagePods;
   public RuleInfo[] rules;
}
