/*
 * Removes a named virtual NIC from a host by passing the network system reference and adapter name
 * from its spec to HostNetworkUtil, and hands back the resulting future.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.ClientFuture;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.specs.RemoveVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

public class RemoveVirtualNicCommand extends FutureCommand {

   public RemoveVirtualNicCommand(RemoveVirtualNicCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      RemoveVirtualNicCommandSpec spec = (RemoveVirtualNicCommandSpec) getCommandSpec();
      ClientFuture<Void> future = HostNetworkUtil.removeVirtualNetworkAdater(
            spec.networkSystemReference, spec.virtualNetworkAdapterName);

      // The cast assumes HostNetworkUtil returns a ClientFutureImpl; any other ClientFuture
      // implementation would throw ClassCastException.
      return (ClientFutureImpl<?>) future;
   }
}
