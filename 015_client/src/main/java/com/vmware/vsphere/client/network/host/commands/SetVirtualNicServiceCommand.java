/*
 * Turns a service of the spec's nic type on or off for one virtual network adapter through the
 * host's virtual nic manager, then reports the adapter name it used as the command result.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.specs.SetVirtualNicServiceCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

/**
 * The set virtual nic service command.
 */
public class SetVirtualNicServiceCommand extends FutureCommand {

   private String _nicName;

   public SetVirtualNicServiceCommand(
         SetVirtualNicServiceCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      SetVirtualNicServiceCommandSpec spec = 
            (SetVirtualNicServiceCommandSpec)getCommandSpec();
      
      // A non-null _arguments value replaces the adapter name from the spec; it must be a String,
      // or the cast throws ClassCastException.
      _nicName = _arguments != null ? (String)_arguments : spec.virtualNetworkAdapterName;
      ClientFutureImpl<Void> future = HostNetworkUtil.setVirtualNicService(
            spec.virtualNicManagerReference, spec.nicType, _nicName, spec.enable);
      return future;
   }

   @Override
   protected Object getFormedResult() {
      return _nicName;
   }
}
