/*
 * Reconfigures one network stack of a host. apply fetches the host's data in one binding query and
 * then takes one of two paths. On hosts that support multiple stack instances, it finds the
 * instance by key, builds an edited copy with HostNetStackParser and submits it as a single edit
 * spec. On other hosts, it sends the DNS and IP route settings separately to the network system.
 * Errors from the host calls go into the result's error field; a null spec or an unknown key gives
 * an invalid-entity fault.
 */
package com.vmware.vsphere.client.h5.network.host.netstack;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackReconfigureData;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackReconfigureSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation Provider for reconfiguring Host Netstacks
 */
public class HostNetStackMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(HostNetStackMutationProvider.class);

   /**
    * Fetches NetStackReconfigureData for the host: the network system reference, the
    * multi-instance flag, the stack instances and the host DNS config.
    */
   private final QueryBindingService _queryBindingService;

   public HostNetStackMutationProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Failures while fetching the host data are not caught here and propagate, as the throws clause
    * allows.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         NetStackReconfigureSpec netStackReconfigureSpec) throws Exception {
      OperationResult opResult = new OperationResult();
      // Set the modelReference we are applying the reconfigures to.
      opResult.entity = hostRef;

      if (netStackReconfigureSpec == null) {
         _logger.error("NetStackReconfigureSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      NetStackReconfigureData netStackReconfigureData =
            (NetStackReconfigureData) _queryBindingService.prepare(
                  NetStackReconfigureData.class).fetch(hostRef);

      NetworkSystem networkSystem =
            (NetworkSystem) ManagedObjectUtil.getManagedObject(netStackReconfigureData.networkSystemRef);

      // A null flag counts as unsupported, so a host that does not report the capability takes the
      // separate DNS and route path.
      if (netStackReconfigureData.multipleNetworkStackInstanceSupported != null
            && netStackReconfigureData.multipleNetworkStackInstanceSupported) {
         NetworkConfig networkConfig = new NetworkConfig();
         NetStackInstance netStackInstance =
               NetStackUtil.getNetStackInstanceByKey(
                     netStackReconfigureSpec.netStackInstanceKey,
                     netStackReconfigureData.netStackInstances);
         // An unknown key returns before anything is sent to the host.
         if (netStackInstance == null) {
            _logger.error(String.format("NetStackInstance with key %s not found",
                  netStackReconfigureSpec.netStackInstanceKey));
            opResult.error = MixedUtil.getInvalidEntityFault();
            return opResult;
         }
         NetworkConfig.NetStackSpec netStackSpec = new NetworkConfig.NetStackSpec();
         // Edit mode changes the existing instance named by the key that the parser copies from
         // the found instance.
         netStackSpec.operation = ConfigSpecOperation.edit.toString();
         netStackSpec.netStackInstance =
               HostNetStackParser.buildReconfiguredNetStack(netStackInstance,
                     netStackReconfigureSpec);
         // A single-element array, so this call changes only this one stack.
         networkConfig.netStackSpec = new NetworkConfig.NetStackSpec[] { netStackSpec };
         try {
            // Modify mode applies the given spec on top of the host's current network config.
            networkSystem.updateNetworkConfig(networkConfig, ConfigChange.Mode.modify.toString());
         } catch (Exception ex) {
            _logger.error("Error when modifying network config: " + ex.getMessage());
            opResult.error = MixedUtil.getMethodFault(ex);
         }
      } else {
         // Each part is skipped when its spec is null. A DNS failure does not stop the route
         // update.
         if (netStackReconfigureSpec.dnsConfig != null) {
            // The merge starts from the host's current DNS config, so fields the spec leaves null
            // keep their present values.
            DnsConfig dnsConfigUpdated =
                  HostNetStackParser.buildUpdatedDnsConfig(
                        netStackReconfigureData.hostDnsConfig,
                        netStackReconfigureSpec.dnsConfig);
            try {
               networkSystem.updateDnsConfig(dnsConfigUpdated);
            } catch (Exception ex) {
               _logger.error("Error when modifying dns config: " + ex.getMessage());
               opResult.error = MixedUtil.getMethodFault(ex);
            }
         }
         // The route config from the spec is sent as given, with no merge against current values.
         if (netStackReconfigureSpec.ipRouteConfig != null) {
            try {
               networkSystem.updateIpRouteConfig(netStackReconfigureSpec.ipRouteConfig);
            } catch (Exception ex) {
               _logger.error("Error when modifying ip routing config: " + ex.getMessage());
               // If both updates fail, this fault overwrites the DNS fault stored above.
               opResult.error = MixedUtil.getMethodFault(ex);
            }
         }
      }

      return opResult;

   }

}
