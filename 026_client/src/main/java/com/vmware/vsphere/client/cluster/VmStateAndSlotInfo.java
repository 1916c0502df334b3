/*
 * Describes one VM: its reference and name, the number of slots it requires, its overall status
 * and power state, any pending question, and its fault tolerance state and role.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmStateAndSlotInfo {

   public ManagedObjectReference vmMor;
   public String vmName;
   public int requiredSlots;
   public ManagedEntity.Status overallStatus;
   public VirtualMachine.PowerState powerState;

   public QuestionInfo questionInfo;
   public VirtualMachine.FaultToleranceState ftState;
   public int ftRole;
}
