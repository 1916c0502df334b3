package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.specs.NetSysUpdateNetConfigCommandSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Command that updates the network configuration of a host through its
 * network system in modify mode.
 * If the function argument is a map from host to its uplink ports, the uplink
 * port keys of the physical nics listed in commandSpec.modifiedPnics are
 * resolved by uplink port name before the update is sent.
 */
public class NetSysUpdateNetConfigCommand extends FutureCommand {

   public NetSysUpdateNetConfigCommand(NetSysUpdateNetConfigCommandSpec commandSpec) {
      super();
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      NetSysUpdateNetConfigCommandSpec commadSpec =
            (NetSysUpdateNetConfigCommandSpec) getCommandSpec();

      NetworkSystem ns = (NetworkSystem) ManagedObjectUtil.getManagedObject(commadSpec.mor);

      ClientFutureImpl<NetworkConfig.Result> future = new ClientFutureImpl<NetworkConfig.Result>();

      // Uplink keys are resolved only when the arguments are a host-to-ports map. In any other
      // case the network config is sent unchanged.
      if (_arguments instanceof Map<?, ?>) {
         @SuppressWarnings("unchecked")
         Map<ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap =
               (Map<ManagedObjectReference, ArrayList<DistributedVirtualPort>>) _arguments;

         // This must run before updateNetworkConfig, because it edits commandSpec.networkConfig in
         // place and that same object is what gets sent.
         updatePnicSpecs(hostToPortsMap, commadSpec.modifiedPnics);
      }

      // Modify mode changes only what the config lists and leaves the rest of the host's network
      // setup in place.
      ns.updateNetworkConfig(commadSpec.networkConfig,
            ConfigChange.Mode.modify.toString(), future);

      return future;
   }

   /**
    * For each pnic spec of the last proxy switch config whose device is in
    * modifiedPnics, replaces the uplink port name held in uplinkPortKey with
    * the key of the host's uplink port of that name. The key is cleared if no
    * such port is found.
    */
   private void updatePnicSpecs(
         Map<ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap,
         String[] modifiedPnics) {

      // If modifiedPnics is null, the set stays empty and no pnic spec is rewritten.
      Set<String> modifiedPnicsSet = new HashSet<String>();
      if (modifiedPnics != null) {
         for (String pnicName : modifiedPnics) {
            modifiedPnicsSet.add(pnicName);
         }
      }

      if (hostToPortsMap != null) {
         NetSysUpdateNetConfigCommandSpec commandSpec =
               (NetSysUpdateNetConfigCommandSpec) getCommandSpec();

         ArrayList<DistributedVirtualPort> ports = hostToPortsMap.get(commandSpec.hostRef);
         if (commandSpec.networkConfig != null
                  && !ArrayUtil.isNullOrEmpty(commandSpec.networkConfig.proxySwitch)) {
            // get the config object that we have to change
            HostProxySwitch.Config proxySwitchConfig =
                  commandSpec.networkConfig.proxySwitch[commandSpec.networkConfig.proxySwitch.length - 1];
            if (proxySwitchConfig != null && proxySwitchConfig.spec != null
                     && proxySwitchConfig.spec.backing instanceof HostMember.PnicBacking) {
               HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) proxySwitchConfig.spec.backing;
               if (pnicBacking.pnicSpec != null) {
                  for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
                     if (pnicSpec != null && modifiedPnicsSet.contains(pnicSpec.pnicDevice)
                              && pnicSpec.uplinkPortKey != null) {
                        // On entry, uplinkPortKey holds an uplink port name, not a key. For
                        // example, "Uplink 1" becomes the key of the host port whose config name
                        // is "Uplink 1".
                        String dvUplink = pnicSpec.uplinkPortKey;
                        // The key is cleared before the search, so an unmatched name leaves null
                        // instead of a port name that the server would read as a key.
                        pnicSpec.uplinkPortKey = null;
                        for (DistributedVirtualPort dvPort : ports) {
                           if (dvPort.config != null && dvPort.config.name != null
                                    && dvPort.config.name.equals(dvUplink)) {
                              pnicSpec.uplinkPortKey = dvPort.key;
                              // The first port with a matching name wins, so uplink names are
                              // expected to be unique per host.
                              break;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
