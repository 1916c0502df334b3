/*
 * Derives two boolean VM properties from fault tolerance source properties: whether the FT state
 * is running and whether the VM's FT role marks it as primary.
 */
package com.vmware.vsphere.client.h5.vm.model.ft;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.VirtualMachine;

public class FtConditionalQueryModel {

   /**
    * Returns whether a fault tolerance state is running.
    */
   @DerivedProperty("VirtualMachine/isFtStateRunning")
   public static boolean isFtStateRunning(
      @SourceProperty("VirtualMachine/summary/runtime/faultToleranceState") final VirtualMachine.FaultToleranceState faultToleranceState) {
      // Comparing the enum constant with == means a null state gives false without throwing.
      return VirtualMachine.FaultToleranceState.running == faultToleranceState;
   }

   /**
    * Returns whether the given FT VM is primary or not.
    */
   @DerivedProperty("VirtualMachine/isPrimaryFtVm")
   public static boolean isPrimaryFtVm(
         @SourceProperty("VirtualMachine/summary/config/ftInfo/role") final Integer faultToleranceRole) {
      if (faultToleranceRole == null) {
         return false;
      }
      // Only role value 1 counts as primary; a null role gives false, and so does any other value,
      // such as 2.
      return 1 == (int) faultToleranceRole;
   }
}
