/*
 * Adds a virtual network adapter on a host through HostNetworkUtil, using the network system
 * reference, adapter spec and service console flag from its spec. launch starts the call and keeps
 * its future, so that getFormedResult can later read the String value the call produced.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.ClientFuture;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.specs.AddVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

/**
 * The create VirtualNic command.
 */
public class AddVirtualNicCommand extends FutureCommand {
   /**
    * Set by launch and null until launch has run.
    */
   private ClientFuture<String> _future;

   public AddVirtualNicCommand(
         AddVirtualNicCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      AddVirtualNicCommandSpec spec = (AddVirtualNicCommandSpec) getCommandSpec();
      _future = HostNetworkUtil.addVirtualNetworkAdapter(
            spec.networkSystemReference, spec.vnicSpec, spec.isServiceConsole);
      return (ClientFutureImpl<?>) _future;
   }

   @Override
   protected Object getFormedResult() {
      // Gives null before launch, while the call is still running, or when it failed; checking
      // isDone first keeps get from blocking.
      if (_future != null && _future.isDone()) {
         try {
            return _future.get();
         } catch (Exception e) {
            return null;
         }
      }
      return null;
   }
}
