/*
 * Turns the Vsan service on or off for one virtual network adapter through the host's Vsan system.
 * HostNetworkUtil returns a task reference rather than a future, and launch resolves it to a Task
 * object for TaskCommand. The adapter name it used is kept and returned as the command result.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.network.host.specs.SetVirtualNicVsanServiceCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

/**
 * The set virtual nic for Vsan service command. The Vsan service is set
 * through a task rather than a client future.
 */
public class SetVirtualNicVsanServiceCommand extends TaskCommand {

   private String _nicName;

   public SetVirtualNicVsanServiceCommand(
         SetVirtualNicVsanServiceCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      SetVirtualNicVsanServiceCommandSpec spec = 
            (SetVirtualNicVsanServiceCommandSpec)getCommandSpec();
      
      // A non-null _arguments value, which must be a String, takes the place of the adapter name
      // in the spec.
      _nicName = _arguments != null ? (String)_arguments : spec.virtualNetworkAdapterName;
      ManagedObjectReference taskReference = HostNetworkUtil.setVirtualNicVsanService(
            spec.vsanSystemReference, _nicName, spec.enable);
      Task result = (Task) ManagedObjectUtil.getManagedObject(taskReference);
      return result;
   }

   @Override
   protected Object getFormedResult() {
      // Null until launch has run.
      return _nicName;
   }
}
