/*
 * Adds a virtual NIC to a host through HostNetworkUtil, using the network system, vnic spec and
 * service-console flag from its spec, and reports the call's String result once the future
 * completes.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.ClientFuture;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.api.spec.AddVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

/**
 * Command which adds new virtual nic to a host.
 */
public class AddVirtualNicCommand extends FutureCommand {

   /**
    * Kept from launch so getFormedResult can read the outcome later; null until launch runs.
    */
   private ClientFuture<String> _future;

   public AddVirtualNicCommand(AddVirtualNicCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      AddVirtualNicCommandSpec spec = (AddVirtualNicCommandSpec) getCommandSpec();
      _future = HostNetworkUtil.addVirtualNetworkAdapter(spec.networkSystemReference,
            spec.vnicSpec, spec.isServiceConsole);

      return (ClientFutureImpl<?>) _future;
   }

   @Override
   protected Object getFormedResult() {
      if (_future != null && _future.isDone()) {
         try {
            return _future.get();
         } catch (Exception e) {
            // A failed or interrupted call yields null rather than propagating the error.
            return null;
         }
      } else {
         return null;
      }
   }
}
