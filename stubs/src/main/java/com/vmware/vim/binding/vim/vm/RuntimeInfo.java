// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds only some runtime properties; the library type has more, such as boot time.
 */
public class RuntimeInfo extends DynamicData {
   public ManagedObjectReference host;
   public VirtualMachine.ConnectionState connectionState;
   public VirtualMachine.PowerState powerState;
   public String cryptoState;
   public DasProtectionState dasVmProtection;
   public Integer maxCpuUsage;
   public Boolean toolsInstallerMounted;
   public DeviceRuntimeInfo[] device;
   public String minRequiredEVCModeKey;
   public QuestionInfo question;
   public VirtualMachine.FaultToleranceState faultToleranceState;

   public static class DasProtectionState extends DynamicData {
      public boolean dasProtected;

      public boolean isDasProtected() {
         return dasProtected;
      }
   }
}
