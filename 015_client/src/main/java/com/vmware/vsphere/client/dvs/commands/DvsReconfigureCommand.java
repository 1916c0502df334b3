/*
 * Applies a configuration change to a DVS. launch resolves the switch named by commandSpec.mor,
 * sends commandSpec.configSpec to its reconfigure call, and returns the resulting server Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigureCommandSpec;

/**
 * Command that is responsible for executing the reconfigure operation against a DVS
 */
public class DvsReconfigureCommand extends TaskCommand {

   public DvsReconfigureCommand(DvsReconfigureCommandSpec commadSpec) {
       super();
       setCommandSpec(commadSpec);
   }

   @Override
   protected Task launch() throws Exception {
      DvsReconfigureCommandSpec commandSpec = (DvsReconfigureCommandSpec)getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      // The whole configSpec goes in one call, so the change is tracked as one task.
      ManagedObjectReference mo = dvs.reconfigure(commandSpec.configSpec);
      Task task = (Task)ManagedObjectUtil.getManagedObject(mo);

      return task;
   }

}
