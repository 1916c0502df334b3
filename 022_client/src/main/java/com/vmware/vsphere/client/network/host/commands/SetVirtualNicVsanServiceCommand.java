/*
 * Turns the vsan service on or off for a virtual NIC through the vsan system, returning the
 * started Task as a managed object and the NIC name as its result.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicVsanServiceCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

public class SetVirtualNicVsanServiceCommand extends TaskCommand {

   private String _nicName;

   public SetVirtualNicVsanServiceCommand(SetVirtualNicVsanServiceCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected Task launch() throws Exception {
      SetVirtualNicVsanServiceCommandSpec spec = (SetVirtualNicVsanServiceCommandSpec) getCommandSpec();
      // A non-null _arguments value, cast to String, replaces the spec's adapter name.
      _nicName = _arguments != null ? (String) _arguments : spec.virtualNetworkAdapterName;
      ManagedObjectReference taskReference = HostNetworkUtil.setVirtualNicVsanService(
            spec.vsanSystemReference, _nicName, spec.enable);

      // The util yields only a task reference; it is resolved here into the Task object that
      // launch must return.
      Task result = (Task) ManagedObjectUtil.getManagedObject(taskReference);

      return result;
   }

   @Override
   protected Object getFormedResult() {
      return _nicName;
   }
}
