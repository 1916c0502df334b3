/*
 * Enables or disables a service type on a virtual NIC through the virtual NIC manager, and reports
 * the NIC name it acted on as its result.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicServiceCommandSpec;
import com.vmware.vsphere.client.network.impl.HostNetworkUtil;

public class SetVirtualNicServiceCommand extends FutureCommand {

   private String _nicName;

   public SetVirtualNicServiceCommand(SetVirtualNicServiceCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      SetVirtualNicServiceCommandSpec spec = (SetVirtualNicServiceCommandSpec) getCommandSpec();
      // A non-null _arguments value overrides the spec's adapter name and must be a String, or the
      // cast throws.
      _nicName = _arguments != null ? (String) _arguments : spec.virtualNetworkAdapterName;

      ClientFutureImpl<Void> future = HostNetworkUtil.setVirtualNicService(
            spec.virtualNicManagerReference, spec.nicType, _nicName, spec.enable);

      return future;
   }

   @Override
   protected Object getFormedResult() {
      // Returns the chosen name whether or not the future has finished; null before launch.
      return _nicName;
   }
}
