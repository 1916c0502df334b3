/*
 * Changes the settings of ports on a DVS. launch resolves the switch named by commandSpec.mor,
 * passes commandSpec.configSpecs to reconfigurePort, and returns the resulting server Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigurePortsCommandSpec;

/**
 * Command that is responsible for executing the reconfigurePort operation against a DVS
 */
public class DvsReconfigurePortsCommand extends TaskCommand {
   public DvsReconfigurePortsCommand(DvsReconfigurePortsCommandSpec commadSpec) {
      super();
      setCommandSpec(commadSpec);
   }

   @Override
   protected Task launch() throws Exception {
      DvsReconfigurePortsCommandSpec commandSpec = (DvsReconfigurePortsCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      // configSpecs is passed through unchanged, so all the port changes it holds go in a single
      // call and are tracked by one task.
      ManagedObjectReference mo = dvs.reconfigurePort(commandSpec.configSpecs);
      Task task = (Task) ManagedObjectUtil.getManagedObject(mo);

      return task;
   }
}
