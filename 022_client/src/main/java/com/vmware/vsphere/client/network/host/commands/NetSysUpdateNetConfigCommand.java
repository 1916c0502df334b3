/*
 * Sends a host network configuration to the host's network system in modify mode, returning a
 * future for the result. Before the call, when the command's arguments are a map from host
 * references to port lists, launch rewrites uplink names in the spec's physical NIC backing to
 * real uplink port keys via updatePnicSpecs. That rewrite edits the spec's networkConfig in place,
 * so it must happen before updateNetworkConfig sends it.
 */
package com.vmware.vsphere.client.network.host.commands;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.network.host.api.spec.NetSysUpdateNetConfigCommandSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Command which calls the updateNetworkConfig method on the network system of a host.
 */
public class NetSysUpdateNetConfigCommand extends FutureCommand {

   /**
    * Create new instance of NetSysUpdateNetConfigCommand
    * @param commandSpec
    */
   public NetSysUpdateNetConfigCommand(NetSysUpdateNetConfigCommandSpec commandSpec) {
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      NetSysUpdateNetConfigCommandSpec commadSpec = (NetSysUpdateNetConfigCommandSpec)getCommandSpec();
      NetworkSystem ns = (NetworkSystem) ManagedObjectUtil
            .getManagedObject(commadSpec.mor);
      ClientFutureImpl<NetworkConfig.Result> future = new ClientFutureImpl<NetworkConfig.Result>();
      
      // Any other arguments, including null, skip the rewrite and send the configuration
      // unchanged.
      if (_arguments instanceof Map) {
         Map <ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap = 
               (Map <ManagedObjectReference, ArrayList<DistributedVirtualPort>>) _arguments;
         updatePnicSpecs(hostToPortsMap, commadSpec.modifiedPnics);
      }
      
      // The same future passed here is returned, so callers observe the call's result through it.
      ns.updateNetworkConfig(commadSpec.networkConfig, ConfigChange.Mode.modify.toString(), future);

      return future;
   }

   @SuppressWarnings("unchecked")
   private void updatePnicSpecs(Map <ManagedObjectReference, ArrayList<DistributedVirtualPort>> hostToPortsMap, String[] modifiedPnics) {
      // Duplicate names collapse in the set; a null array leaves it empty, so no pnic spec is
      // changed.
      Set<String> modifiedPnicsSet = new HashSet<String>();
      
      if (modifiedPnics != null) {
         for (String pnicName : modifiedPnics) {
            modifiedPnicsSet.add(pnicName);
         }
      }
      
      if (hostToPortsMap != null) {
         NetSysUpdateNetConfigCommandSpec commandSpec = (NetSysUpdateNetConfigCommandSpec) getCommandSpec();
         // Ports listed for this command's own host are the candidates for matching.
         ArrayList<DistributedVirtualPort> ports = hostToPortsMap.get(commandSpec.hostRef);
         
         if (commandSpec.networkConfig != null && !ArrayUtils.isEmpty(commandSpec.networkConfig.proxySwitch)) {
            // Only the last proxy switch config in the array is examined; earlier entries are left
            // as they are.
            HostProxySwitch.Config proxySwitchConfig = commandSpec.networkConfig.proxySwitch[commandSpec.networkConfig.proxySwitch.length - 1];
            if (proxySwitchConfig != null && proxySwitchConfig.spec != null 
                  && proxySwitchConfig.spec.backing instanceof HostMember.PnicBacking) {
               HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking)proxySwitchConfig.spec.backing;
               if (pnicBacking.pnicSpec != null) {
                  for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
                     // Only modified NICs that already carry an uplink value are rewritten.
                     if (pnicSpec != null && modifiedPnicsSet.contains(pnicSpec.pnicDevice) && pnicSpec.uplinkPortKey != null ) {
                        // The spec holds the uplink name; replace it with the matching port key.
                        String dvUplink = pnicSpec.uplinkPortKey;
                        // Cleared first so that, if no port name matches, the key stays null
                        // instead of keeping the uplink name.
                        pnicSpec.uplinkPortKey = null;
                        
                        for (DistributedVirtualPort dvPort : ports) {
                           // Example: pnicDevice vmnic1 in the modified set with uplinkPortKey
                           // uplinkA, and a port whose config name is uplinkA and key is 12,
                           // leaves uplinkPortKey as 12; the first matching port wins.
                           if (dvPort.config != null && dvPort.config.name != null && dvPort.config.name.equals(dvUplink)) {
                              pnicSpec.uplinkPortKey = dvPort.key;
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
