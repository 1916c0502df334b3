package com.vmware.vsphere.client.h5.host.firewall;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.Ruleset;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.firewall.spec.FirewallConfigurationSpec;
import com.vmware.vsphere.client.h5.host.firewall.spec.IpNetwork;
import com.vmware.vsphere.client.h5.host.firewall.spec.IpNetworkConfigurationSpec;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for apply request calls made for the host firewall configuration.
 */
public class HostFirewallMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(HostFirewallMutationProvider.class);

   /**
    * Handle the apply firewall configuration call
    * @param hostRef   {@link ManagedObjectReference} The host for which the
    *                  changes should be made.
    * @param spec      {@link FirewallConfigurationSpec} - object containing
    *                  all changes that should be performed.
    * @return operation result
    */
   public OperationResult apply(ManagedObjectReference hostRef, FirewallConfigurationSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      try {
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         ConfigManager cm = host.getConfigManager();
         FirewallSystem fs = (FirewallSystem)ManagedObjectUtil.getManagedObject(cm.firewallSystem);

         // IP lists are updated before any ruleset is enabled or disabled. Both steps share one
         // try block, so a failure while updating IP lists skips all enable and disable calls, and
         // changes already sent to the host stay in place.
         if (spec.ipNetworkConfigurationSpec != null) {
            updateFirewallIpSpec(fs, spec.ipNetworkConfigurationSpec);
         }

         if (spec.rulesetToEnabledState != null) {
            for (Map.Entry<String, Boolean> entry : spec.rulesetToEnabledState.entrySet()) {
               String rulesetKey = entry.getKey();
               // A null value in the map cannot be unboxed and throws, which the catch below
               // reports as the operation's error.
               boolean rulesetEnabled = entry.getValue();
               if (rulesetEnabled) {
                  fs.enableRuleset(rulesetKey);
               } else {
                  fs.disableRuleset(rulesetKey);
               }
            }
         }
     } catch (Exception e) {
         // Every exception, including host faults, is logged and turned into opResult.error rather
         // than thrown, so the caller always gets a result whose entity is the host.
         _logger.error("Error while updating firewall config", e);
         opResult.error =  MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Update the Firewall IP Spec
    * @param firewallSystem
    * @param ipNetworkSpec
    * @throws NotFound
    * @throws HostConfigFault
    */
   private static void updateFirewallIpSpec(
            final FirewallSystem firewallSystem, final Map<String, IpNetworkConfigurationSpec> ipNetworkSpec)
      throws NotFound, HostConfigFault {
      // Each map key is passed as the ruleset key. Rulesets are updated one call at a time, so a
      // failure stops the remaining entries while earlier ones stay applied.
      for (final Map.Entry<String, IpNetworkConfigurationSpec> e : ipNetworkSpec.entrySet()) {
         IpNetworkConfigurationSpec currentNetworkSpec = e.getValue();
         Ruleset.RulesetSpec rulesetSpec = createFirewallIpSpec(currentNetworkSpec);
         firewallSystem.updateRuleset(e.getKey(), rulesetSpec);
      }
   }

   /**
    * Construct a new ruleset spec from the given network configuration.
    * @param networkSpec
    * @return the ruleset spec
    */
   private static Ruleset.RulesetSpec createFirewallIpSpec(final IpNetworkConfigurationSpec networkSpec) {
      Ruleset.IpList ipList = new Ruleset.IpList();
      ipList.allIp = networkSpec.allIp;
      // ipAddresses and ipNetworks must both be non-null lists. An empty list gives an empty
      // array, which with allIp false admits no single addresses.
      ipList.ipAddress = networkSpec.ipAddresses.toArray(new String[0]);

      ipList.ipNetwork = createIpNetworkListFromSpec(networkSpec);
      return new Ruleset.RulesetSpec(ipList);
   }

   /**
    * Converts the spec's IP networks into an array of ruleset IP networks.
    * @param networkSpec
    * @return IpNetwork array
    */
   private static Ruleset.IpNetwork[] createIpNetworkListFromSpec(
            final IpNetworkConfigurationSpec networkSpec) {
      List<IpNetwork> ipNetworks = networkSpec.ipNetworks;
      Ruleset.IpNetwork[] ipNetworkArray = new Ruleset.IpNetwork[ipNetworks.size()];

      for (int i = 0; i < ipNetworks.size(); i++) {
         String currentNetwork  = ipNetworks.get(i).network;
         int currentPrefixLength = ipNetworks.get(i).prefixLength;
         ipNetworkArray[i] = new Ruleset.IpNetwork(currentNetwork, currentPrefixLength);
      }

      return ipNetworkArray;
   }
}
