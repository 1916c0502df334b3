/*
 * Updates an existing virtual NIC on a host by passing the network system reference, new vnic spec
 * and adapter name from its spec to HostNetworkUtil, returning the call's future.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.ClientFuture;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.specs.UpdateVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

/**
 * Command which updates the virtual nic of a host.
 * 
 */
public class UpdateVirtualNicCommand extends FutureCommand {

   public UpdateVirtualNicCommand(UpdateVirtualNicCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      UpdateVirtualNicCommandSpec spec = (UpdateVirtualNicCommandSpec) getCommandSpec();

      ClientFuture<Void> future = HostNetworkUtil.updateVirtualNetworkAdater(
            spec.networkSystemReference, spec.vnicSpec, spec.virtualNetworkAdapterName);

      // The result type is Void, and the cast requires HostNetworkUtil to return a
      // ClientFutureImpl.
      return (ClientFutureImpl<?>) future;
   }
}
