// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StoragePlacementSpec extends DynamicData {
   public String type;
   public VirtualMachine.MovePriority priority;
   public ManagedObjectReference vm;
   public PodSelectionSpec podSelectionSpec;
   public CloneSpec cloneSpec;
   public String cloneName;
   public ConfigSpec configSpec;
   public RelocateSpec relocateSpec;
   public ManagedObjectReference resourcePool;
   public ManagedObjectReference host;
   public ManagedObjectReference folder;
   public Integer resourceLeaseDurationSec;

   public enum PlacementType {
      clone, create, reconfigure, relocate;
   }
}
