/*
 * Runs a virtual machine reconfigure as a task command. The constructor stores the spec, and
 * launch resolves the spec's mor to a VirtualMachine, calls reconfigure with its configSpec, and
 * returns the resulting task reference resolved as a Task managed object.
 */
package com.vmware.vsphere.client.network.vm.commands;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;

/**
 * Issues a reconfigure command against a Vm using the configspec provided in the commandSpec.
 */
public class VmReconfigureCommand extends TaskCommand {

   public VmReconfigureCommand(VmReconfigureCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      VmReconfigureCommandSpec commandSpec = (VmReconfigureCommandSpec) getCommandSpec();
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);
      ManagedObjectReference mo = vm.reconfigure(commandSpec.configSpec);
      Task task = (Task)ManagedObjectUtil.getManagedObject(mo);
      return task;
   }

}
