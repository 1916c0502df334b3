/*
 * Updates routing on a host's network system by one of two calls chosen from the spec. A non-null
 * netStackInstance is sent as an edit inside an otherwise empty network configuration in modify
 * mode; otherwise a non-null ipRouteConfig is applied directly. The netStackInstance branch wins
 * if both are set, and launch returns null if neither is.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.api.spec.UpdateHostRoutingCommandSpec;

/**
 * Command which updates the routing of a host.
 */
public class UpdateHostRoutingCommand extends FutureCommand {

   /**
    * Create new instance of the UpdateHostRoutingCommand class.
    */
   public UpdateHostRoutingCommand(UpdateHostRoutingCommandSpec spec) {
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      UpdateHostRoutingCommandSpec spec = (UpdateHostRoutingCommandSpec) getCommandSpec();

      NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
            .getManagedObject(spec.networkSystemRef);
      if (spec.netStackInstance != null) {

         ClientFutureImpl<NetworkConfig.Result> updateNetworkConfigFuture = new ClientFutureImpl<NetworkConfig.Result>();
         // Only netStackSpec is filled in, holding one edit entry, so the modify call carries just
         // this net stack change.
         NetworkConfig networkConfig = new NetworkConfig();
         NetworkConfig.NetStackSpec netStackSpec = new NetworkConfig.NetStackSpec();
         netStackSpec.operation = ConfigSpecOperation.edit.toString();
         netStackSpec.netStackInstance = spec.netStackInstance;
         networkConfig.netStackSpec = new NetworkConfig.NetStackSpec[] {netStackSpec};

         networkSystem.updateNetworkConfig(networkConfig, ConfigChange.Mode.modify.toString(),
               updateNetworkConfigFuture);

         return updateNetworkConfigFuture;
      } else if (spec.ipRouteConfig != null) {

         ClientFutureImpl<Void> updateIpRouteConfigFuture = new ClientFutureImpl<Void>();
         // Sends the route config on its own, with no NetworkConfig wrapper.
         networkSystem.updateIpRouteConfig(spec.ipRouteConfig, updateIpRouteConfigFuture);
         return updateIpRouteConfigFuture;
      }

      // Reached only when the spec carries neither a net stack instance nor a route config.
      return null;
   }
}
