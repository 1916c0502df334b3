/*
 * Wraps one HA reconfiguration of a host as a task command. The constructor stores the spec, and
 * launch turns the spec's reference into the host, starts the call and returns the resulting Task.
 */
package com.vmware.vsphere.client.host.compositecommand.commands;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.host.compositecommand.specs.ReconfigureHostDasCommandSpec;

/**
 * Task command that reconfigures the HA (DAS) agent of the host named by the spec's mor.
 */
public class ReconfigureHostDasCommand extends TaskCommand {

   public ReconfigureHostDasCommand(ReconfigureHostDasCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      ReconfigureHostDasCommandSpec commandSpec = getCommandSpec();
      // The cast expects mor to name a host, and launch does not check the type itself.
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(commandSpec.mor);
      ManagedObjectReference taskRef = host.reconfigureDAS();
      // The reconfigure call gives back only a reference, so it is resolved again into the Task
      // object that launch must return.
      return (Task) ManagedObjectUtil.getManagedObject(taskRef);
   }
}
