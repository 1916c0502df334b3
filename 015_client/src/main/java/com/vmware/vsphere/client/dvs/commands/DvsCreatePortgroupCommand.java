/*
 * Adds one portgroup to a DVS. launch looks up the switch named by commandSpec.mor, submits
 * commandSpec.configSpec, and returns the resulting server Task, so progress and errors are
 * reported through that task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsCreatePortgroupCommandSpec;

/**
 * Command responsible for creating the given portgroup to the chosen DVS
 */
public class DvsCreatePortgroupCommand extends TaskCommand {
   public DvsCreatePortgroupCommand(DvsCreatePortgroupCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      DvsCreatePortgroupCommandSpec commandSpec = (DvsCreatePortgroupCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      // addPortgroups takes an array of config specs, so the single configSpec is wrapped in a
      // one-element array. The returned reference is of a task covering that one addition.
      ManagedObjectReference mo = dvs.addPortgroups(new DistributedVirtualPortgroup.ConfigSpec[] { commandSpec.configSpec });
      Task task = (Task) ManagedObjectUtil.getManagedObject(mo);

      return task;
   }
}
