/*
 * Builds the edit model for one distributed switch port by combining the port's own queried
 * properties with switch-level data from the query binding. getPortEditData parses the first
 * result item into the model, then, when switch data is present, fills in advanced policies,
 * resource pool choices, VLAN, LAG membership, monitoring, MAC learning and teaming/failover
 * details through the private helpers. The helpers hold no state and work only on their arguments.
 * The switch reference is assigned last, whatever the input.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch.NicTeamingPolicyMode;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FailureCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.impl.DvPortgroupParser;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditSwitchQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortFailoverPolicyModel.OverrideOptions;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPropertiesModel.NetworkResourcePoolData;
import com.vmware.vsphere.client.h5.network.util.DvsPortsUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static methods; nothing is shared between calls.
 */
public class DvsPortEditParser {
   
   /**
    * Parser method.
    *
    * @param dvsPortEditQueryBinding query binding for the port and its switch
    * @param resultSet               query result holding the existing port data
    * @param dvsMor                  dvs mor
    * @return port edit data
    */
   public static DvsPortEditData getPortEditData(
                                 final DvsPortEditQueryBinding dvsPortEditQueryBinding,
                                 ResultSet resultSet,
                                 final ManagedObjectReference dvsMor) {

      // Empty model kept when the result set has no items, so callers still get a non-null object.
      DvsPortEditData portEditData = new DvsPortEditData();
      boolean isMacLearningSupported = false;
      FeatureCapability capability = null;

      // Capability is read only when the supported features are the VMware switch subtype;
      // otherwise it stays null, MAC learning stays false and the IPFIX flag below is never set.
      if (dvsPortEditQueryBinding != null && dvsPortEditQueryBinding.switchData != null
            && dvsPortEditQueryBinding.switchData.dvsCapability != null
            && dvsPortEditQueryBinding.switchData.dvsCapability.featuresSupported instanceof FeatureCapability) {
         capability = (FeatureCapability) dvsPortEditQueryBinding.switchData.dvsCapability.featuresSupported;
         // A null Boolean counts as not supported.
         isMacLearningSupported = capability.macLearningSupported != null
               && capability.macLearningSupported;
      }

      // Only the first result item is parsed; any further items are ignored.
      if (resultSet != null && resultSet.items != null && resultSet.items.length > 0) {
         portEditData = DvsPortsUtil.parsePortEditData(resultSet.items[0]);
      }
      portEditData.isDvsNetworkOffloadEnabled = dvsPortEditQueryBinding != null
      && dvsPortEditQueryBinding.isDvsNetworkOffloadEnabled != null
      && dvsPortEditQueryBinding.isDvsNetworkOffloadEnabled;
      // Without switch data, the switch-dependent fields keep whatever the parse produced and no
      // failover model is built.
      if (dvsPortEditQueryBinding != null && dvsPortEditQueryBinding.switchData != null) {
         DvsPortEditSwitchQueryBinding switchData = dvsPortEditQueryBinding.switchData;
         portEditData.isUplink = dvsPortEditQueryBinding.isUplink;
         portEditData.switchName = switchData.dvsName;

         // Following property is used for initial creation of the
         // model object
         portEditData.dvPortgroupPortProperties = new DvPortgroupPortProperties();

         // Fills dvPortgroupPortProperties from the port policy; this must run before the resource
         // pool check, which reads networkResourcePoolOverrideAllowed from that object.
         DvPortgroupPolicyParser.setAdvancedPortPolicies(dvsPortEditQueryBinding.policy,
               dvsPortEditQueryBinding.isUplink, portEditData.isDvsNetworkOffloadEnabled,
               switchData.dvsCapability, dvsPortEditQueryBinding.niocVersion,
               portEditData.dvPortgroupPortProperties);

         // Set IORM properties
         if (!portEditData.isDvsNetworkOffloadEnabled && switchData.networkResourcePool != null) {
            // The pool list and the pool name are filled only when the port already has a selected
            // pool and the override flag was set by the policy parser.
            if (portEditData.properties.selectedResourcePool != null
                  && portEditData.dvPortgroupPortProperties.networkResourcePoolOverrideAllowed != null) {
               portEditData.properties.networkResourcePools = setNetworkResourcePools(switchData);
               // Resolves the display name of the selected pool by matching its key against the
               // switch pools.
               portEditData.properties.selectedResourcePool.name = DvPortgroupParser.getVmVnicNetworkResourcePoolNameForNiocV2(portEditData.properties.selectedResourcePool.key, switchData.networkResourcePool);
            }
         }

         if (portEditData.vlanPolicy != null) {
            // The private VLAN configuration comes from the switch, not the port, so the VLAN
            // editor has the switch's options.
            portEditData.vlanPolicy.pvlanConfig = switchData.pvlanConfig;
            portEditData.vlanPolicy.isUplink = dvsPortEditQueryBinding.isUplink;
         }

         if (portEditData.properties != null) {
            // The port counts as a LAG port when its name matches an uplink name in any LACP group
            // of the switch.
            portEditData.isLag = getIsLagPort(switchData.lacpGroupConfigs,
                  portEditData.properties.name);
         }

         if (portEditData.monitoringPolicy != null && capability != null) {
            portEditData.monitoringPolicy.ipfixSupported = capability.ipfixSupported != null
                  && capability.ipfixSupported;
         }

         if (portEditData.macLearningPolicy != null) {
            portEditData.macLearningPolicy.macLearningSupported = isMacLearningSupported;
         }

         // Replaces any parsed failover model each time switch data is present, even when the port
         // has no uplink teaming policy.
         portEditData.failoverPolicy = getTeamingAndFailoverPolicy(
               portEditData.uplinkPortTeamingPolicy, switchData.uplinkNames,
               switchData.lacpGroupConfigs, switchData.loadBalancingModes); 
      }

      // Assigned even when the binding or the result set is null.
      portEditData.switchRef = dvsMor;

      return portEditData;
   }

   /**
    * Builds the non-system network resource pools of the switch sorted by name,
    * preceded by the "none" entry.
    */
   private static NetworkResourcePoolData[] setNetworkResourcePools(
         DvsPortEditSwitchQueryBinding switchData) {
      // Collects only the user-selectable pools; the "none" entry is added after sorting.
      List<NetworkResourcePoolData> networkResourcePools = new ArrayList<NetworkResourcePoolData>();

      if (ArrayUtils.isNotEmpty(switchData.networkResourcePool)) {
         for (NetworkResourcePool networkResourcePool : switchData.networkResourcePool) {
            // Skips null pools, pools without a key and system pools.
            if (networkResourcePool != null && networkResourcePool.key != null
                  && !NetworkUtil.isSystemNetworkResourcePool(networkResourcePool.key)) {
               NetworkResourcePoolData resuoucePool = new NetworkResourcePoolData();
               resuoucePool.name = networkResourcePool.name;
               resuoucePool.key = networkResourcePool.key;
               networkResourcePools.add(resuoucePool);
            }
         }
      }

      // Sorts case-insensitively by name, for example "beta" and "Alpha" become "Alpha", "beta".
      if (networkResourcePools.size() > 1) {
         Collections.sort(networkResourcePools, new Comparator<NetworkResourcePoolData>() {

            @Override
            public int compare(final NetworkResourcePoolData nrp1,
                  final NetworkResourcePoolData nrp2) {
               return nrp1.name.compareToIgnoreCase(nrp2.name);
            }

         });

      }
      
      NetworkResourcePoolData defaultResourcePool = new NetworkResourcePoolData();
      // Key "-1" marks the "none" choice, which is inserted at index 0 after sorting so it stays
      // first; with no eligible pools the result holds only this entry.
      defaultResourcePool.key = "-1";
      defaultResourcePool.name = NetworkStringUtil.getString("dvpg.policy.iorm.pool.none");
      
      networkResourcePools.add(0, defaultResourcePool);

      return networkResourcePools
            .toArray(new NetworkResourcePoolData[networkResourcePools.size()]);
   }

   /**
    * Converts {@link UplinkPortTeamingPolicy} type to
    * {@link DvsPortFailoverPolicyModel}
    */
   private static DvsPortFailoverPolicyModel getTeamingAndFailoverPolicy(
               final UplinkPortTeamingPolicy uplinkTeamingPolicy, final String[] uplinkPortNames,
               final LacpGroupConfig[] lacpGroupConfigs,
               final String[] loadBalancingModes) {
      DvsPortFailoverPolicyModel failoverPolicyModel = new DvsPortFailoverPolicyModel();
      
      // Override options are always non-null, so callers can read them without a null check.
      failoverPolicyModel.overrideOptions = new OverrideOptions();
      // With no teaming policy the model keeps its default field values; neither the load
      // balancing default nor the mode list is applied.
      if (uplinkTeamingPolicy == null) {
         return failoverPolicyModel;
      }

      StringPolicy loadBalancing = uplinkTeamingPolicy.getPolicy();
      if (loadBalancing != null) {
         failoverPolicyModel.loadBalancing = loadBalancing.getValue();
         // Each override flag is the inverse of inherited, so an inherited value shows as not
         // overridden.
         failoverPolicyModel.overrideOptions.loadBalancing = !loadBalancing.inherited;
      }

      if (uplinkTeamingPolicy.failureCriteria != null) {
         FailureCriteria criteria = uplinkTeamingPolicy.failureCriteria;
         if (criteria.checkBeacon != null) {
            // Beacon probing is taken only from the failure criteria's checkBeacon setting.
            failoverPolicyModel.beaconProbing = criteria.checkBeacon.value;
            failoverPolicyModel.overrideOptions.beaconProbing = !criteria.checkBeacon.inherited;
         }
      }

      if (uplinkTeamingPolicy.notifySwitches != null) {
         failoverPolicyModel.notifySwitches = uplinkTeamingPolicy.notifySwitches.value;
         failoverPolicyModel.overrideOptions.notifySwitches = !uplinkTeamingPolicy.notifySwitches.inherited;
      }

      if (uplinkTeamingPolicy.rollingOrder != null) {
         failoverPolicyModel.rollingOrder = uplinkTeamingPolicy.rollingOrder.value;
         failoverPolicyModel.overrideOptions.rollingOrder = !uplinkTeamingPolicy.rollingOrder.inherited;
      }

      // The failover order is computed by the shared portgroup parser from the uplink names and
      // LACP groups; its override flag follows the uplink port order's inherited state.
      if (uplinkTeamingPolicy.uplinkPortOrder != null) {
         failoverPolicyModel.overrideOptions.failoverOrder = !uplinkTeamingPolicy.uplinkPortOrder.inherited;
         failoverPolicyModel.failoverOrder = DvPortgroupPolicyParser.getFailoverOrderPolicy(
                     uplinkTeamingPolicy, uplinkPortNames, lacpGroupConfigs);
      }

      // A missing or empty load balancing value falls back to the source port ID mode, so the
      // editor always has a selection.
      if (StringUtils.isEmpty(failoverPolicyModel.loadBalancing)) {
         failoverPolicyModel.loadBalancing = NicTeamingPolicyMode.loadbalance_srcid
               .toString();
      }
      // The available modes come straight from the switch data and are passed through unchanged.
      failoverPolicyModel.loadBalancingModes = loadBalancingModes;
      return failoverPolicyModel;
   }

   /**
    * Determines whether port is used for connecting lag.
    *
    * @param lacpGroupConfigs
    *           - array of lag groups configs
    * @param portName
    *           - name of the port
    * @return <code> true <code> if port is used for connecting lag group
    */

   private static boolean getIsLagPort(LacpGroupConfig[] lacpGroupConfigs, final String portName) {
      // A null or empty port name, or no LACP groups, gives false without searching.
      if (lacpGroupConfigs != null && lacpGroupConfigs.length > 0
            && StringUtils.isNotEmpty(portName)) {
         for (LacpGroupConfig lacpGroupConfig : lacpGroupConfigs) {
            // Groups that are null or have no uplink names are skipped.
            if (lacpGroupConfig != null && !ArrayUtils.isEmpty(lacpGroupConfig.uplinkName)) {
               for (String lagName : lacpGroupConfig.uplinkName) {
                  // Matching is exact and case-sensitive; the first match returns true.
                  if (portName.equals(lagName)) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }
}
