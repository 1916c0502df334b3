// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RuntimeInfo extends DynamicData {
   public ManagedObjectReference host;
   public VirtualMachine.PowerState powerState;
   public VirtualMachine.FaultToleranceState faultToleranceState;
   public static class DasProtectionState extends DynamicData {
   }
}
