/*
 * Assigns physical NICs from the add-networking wizard to an existing standard switch on a host.
 * apply finds the host's network system and looks up the named switch in its current network info.
 * It then passes a NetworkConfig built by buildVSwitchNetworkConfig to updateNetworkConfig in
 * modify mode. A null spec or an unknown switch name yields an invalid-entity fault, and an
 * exception from the update becomes a method fault; these are reported in the returned
 * OperationResult rather than thrown. Exceptions from the property query or the managed-object
 * lookup still propagate to the caller.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking;

import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.NicOrderPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.NicTeamingPolicy;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vim.host.VirtualSwitch.Config;
import com.vmware.vim.binding.vim.host.VirtualSwitch.Specification;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostPnicAddSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PnicSettingsMutationProvider implements MutationProvider {

   private final static String NETWORK_SYSTEM = "networkSystem";
   private final static Log _logger = LogFactory.getLog(PnicSettingsMutationProvider.class);
   private final QueryExecutor _queryExecutor;

   public PnicSettingsMutationProvider(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   public OperationResult apply(final ManagedObjectReference host,
         final HostPnicAddSpec spec) throws Exception {
      OperationResult opResult = new OperationResult();
      // The host is set as the entity before any check, so every returned result, including error
      // results, carries it.
      opResult.entity = host;

      if (spec == null) {
         String errMessage = "HostPnicAddSpec cannot be null";
         _logger.error(errMessage);
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      ManagedObjectReference networkSystemRef = (ManagedObjectReference) _queryExecutor
            .getProperty(host, NETWORK_SYSTEM);
      // The network system reference comes from the host's networkSystem property, and the switch
      // is matched by name against that system's current vswitch list.
      NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil.getManagedObject(networkSystemRef);
      VirtualSwitch virtualSwitch = NetworkUtil.getVswitchByName(spec.vSwitchName,
            networkSystem.getNetworkInfo().vswitch);
      if (virtualSwitch == null) {
         String errMessage = String.format("Virtual switch with name '%s' does not exist",
               spec.vSwitchName);
         _logger.error(errMessage);
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      NetworkConfig networkConfig = buildVSwitchNetworkConfig(spec, virtualSwitch);

      try {
         networkSystem.updateNetworkConfig(networkConfig, ConfigChange.Mode.modify.name());
         // The delayed effect is set only when the update call returns without throwing; on
         // failure only the error field is filled.
         opResult.effect = OperationEffect.newDelayedEffect();
      } catch (Exception ex) {
         _logger.error("Error when adding host networking: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Builds a config with a single edit entry for the switch. It reuses the switch's current spec
    * object, so settings other than the NIC order and the bridge keep their present values.
    */
   private NetworkConfig buildVSwitchNetworkConfig(HostPnicAddSpec spec,
         VirtualSwitch virtualSwitch) {
      NetworkConfig networkConfig = new NetworkConfig();
      Config vSwitchConfig = new Config();
      vSwitchConfig.changeOperation = ConfigChange.Operation.edit.name();
      vSwitchConfig.spec = virtualSwitch.spec;
      networkConfig.vswitch = new Config[] { vSwitchConfig };

      // These checks create each missing level (spec, policy, teaming, NIC order) so the
      // assignments below never dereference null; levels that already exist are kept as they are.
      if (vSwitchConfig.spec == null) {
         vSwitchConfig.spec = new Specification();
      }

      if (vSwitchConfig.spec.policy == null) {
         vSwitchConfig.spec.policy = new NetworkPolicy();
      }

      if (vSwitchConfig.spec.policy.nicTeaming == null) {
         vSwitchConfig.spec.policy.nicTeaming = new NicTeamingPolicy();
      }

      if (vSwitchConfig.spec.policy.nicTeaming.nicOrder == null) {
         vSwitchConfig.spec.policy.nicTeaming.nicOrder = new NicOrderPolicy();
      }

      vSwitchConfig.name = spec.vSwitchName;
      // The active list, the standby list and the bridge are taken directly from the wizard spec
      // and replace the existing values, even when the spec leaves them null.
      vSwitchConfig.spec.policy.nicTeaming.nicOrder.activeNic = spec.activeNic;
      vSwitchConfig.spec.policy.nicTeaming.nicOrder.standbyNic = spec.standbyNic;
      vSwitchConfig.spec.bridge = spec.bridge;
      return networkConfig;
   }
}
