package com.vmware.vsphere.client.dvs.lacp.commands;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupSpec;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.lacp.specs.LagCreateCommandSpec;

/**
 * A DV Switch command that takes (1) a reference to a specific DV Switch and a (2) LAG spec
 * and creates a new LAG.
 */
public class LagCreateCommand extends TaskCommand {

   public LagCreateCommand(final LagCreateCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      LagCreateCommandSpec commandSpec = (LagCreateCommandSpec)getCommandSpec();
      // Without a LAG config there is nothing to add, so the command fails before any call to the
      // switch.
      if (commandSpec.lag == null) {
         throw new IllegalArgumentException("Cannot execute LagCreateCommand with no LAG specified.");
      }

      // Get the DV Switch managed object
      VmwareDistributedVirtualSwitch dvs =
         (VmwareDistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(commandSpec.mor);

      // Set the LAG spec for creation
      LacpGroupSpec spec = new LacpGroupSpec();
      // The add operation makes the switch create a new LAG from the given config instead of
      // editing an existing one.
      spec.operation = ConfigChange.Operation.add.name();
      spec.lacpGroupConfig = commandSpec.lag;

      // Carry out the reconfiguration
      ManagedObjectReference taskRef =
            dvs.updateLacpGroupConfig(new LacpGroupSpec[] {spec});
      return (Task)ManagedObjectUtil.getManagedObject(taskRef);
   }
}
