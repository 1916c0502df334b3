/*
 * Creates a new DVS inside a folder. launch resolves commandSpec.mor, sends commandSpec.createSpec
 * to the folder's create call, and wraps the returned reference as a Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsCreateCommandSpec;

/**
 * Command that is responsible for executing the createDistributedVirtualSwitch operation
 * against a dvs folder
 */
public class DvsCreateCommand extends TaskCommand {

   public DvsCreateCommand(DvsCreateCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      DvsCreateCommandSpec commandSpec = (DvsCreateCommandSpec)getCommandSpec();
      // commandSpec.mor must name a folder; any other managed object fails this cast with a
      // ClassCastException before any server call.
      Folder dvsFolder = (Folder) ManagedObjectUtil.getManagedObject(commandSpec.mor);

      ManagedObjectReference mo = dvsFolder
            .createDistributedVirtualSwitch(commandSpec.createSpec);
      Task task = (Task)ManagedObjectUtil.getManagedObject(mo);

      return task;
   }

}
