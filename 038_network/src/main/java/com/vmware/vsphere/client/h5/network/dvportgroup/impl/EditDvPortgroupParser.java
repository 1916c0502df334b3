/*
 * Converts the raw edit-dialog data fetched for a port group into the
 * EditDvPortgroupDialogProperties the edit dialog shows. The public entry copies the general
 * fields and then calls one private setter per settings area. Each setter reads
 * EditDvPortgroupDialogData and writes its own fields, mostly through DvPortgroupPolicyParser.
 * Most policy setters act only when the default port config is a VmwarePortConfigPolicy, and
 * several skip uplink port groups; in those cases their fields keep whatever the new properties
 * object starts with. The order matters: isDvsNetworkOffloadEnabled is set before the traffic
 * shaping setter and the advanced port policies read it back from properties.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.impl;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgVlanPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.EditDvPortgroupDialogData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.EditDvPortgroupDialogProperties;

import java.util.ArrayList;

public class EditDvPortgroupParser {

   /**
    * Parses and returns a {@link EditDvPortgroupDialogProperties} based on the
    * provided {@link EditDvPortgroupDialogData}. The
    * {@link EditDvPortgroupDialogData} has raw data from vCenter typically,
    * while {@link EditDvPortgroupDialogProperties} holds the already parsed
    * data in structures.
    */
   public static EditDvPortgroupDialogProperties getDvPortgroupDialogProperties(
         EditDvPortgroupDialogData dvPortgroupData) {
      EditDvPortgroupDialogProperties properties = new EditDvPortgroupDialogProperties();

      // Set general properties
      properties.name = dvPortgroupData.name;
      properties.configVersion = dvPortgroupData.configVersion;
      properties.description = dvPortgroupData.description;
      // A null flag from the server becomes false. Later steps read this normalized value from
      // properties rather than the raw Boolean.
      properties.isDvsNetworkOffloadEnabled = (dvPortgroupData.isDvsNetworkOffloadEnabled != null && 
            dvPortgroupData.isDvsNetworkOffloadEnabled);

      // Set the network resources pool
      setNetworkResourcePool(dvPortgroupData, properties);

      // Port allocation properties
      properties.numPorts = dvPortgroupData.numPorts;
      // The maximum offered is at least 8192, or the current port count if that is larger. For
      // example, 128 ports give 8192 and 10000 ports give 10000.
      properties.maxNumPorts = (dvPortgroupData.numPorts > 8192) ? dvPortgroupData.numPorts
            : 8192;
      properties.isUplink = dvPortgroupData.isUplink;
      setPortBindingProperties(dvPortgroupData, properties);
      setPortAllocationProperties(dvPortgroupData, properties);

      setVlanSettings(dvPortgroupData, properties);
      setSecurityPolicy(dvPortgroupData, properties);
      setTeamingAndFailoverPolicy(dvPortgroupData, properties);
      setTrafficShapingPolicy(dvPortgroupData, properties);
      setIpfixPolicy(dvPortgroupData, properties);
      setPortBlockedPolicy(dvPortgroupData, properties);

      // A fresh port properties object is created here, and setAdvancedPortPolicies fills it in
      // place.
      properties.dvPortgroupPortProperties = new DvPortgroupPortProperties();
      // Gets the already normalized offload flag from properties, so a null server value arrives
      // as false.
      DvPortgroupPolicyParser
            .setAdvancedPortPolicies(dvPortgroupData.policy,
                  dvPortgroupData.isUplink,
                  properties.isDvsNetworkOffloadEnabled,
                  dvPortgroupData.dvsCapability,
                  dvPortgroupData.niocVersion,
                  properties.dvPortgroupPortProperties);

      return properties;
   }

   /**
    * Writes type and showDynamicPortBindingWarning, with one exception: a late-binding port group
    * is shown as early binding with the warning flag raised. Every other type is copied unchanged
    * with the warning off.
    */
   private static void setPortBindingProperties(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {

      if (dvPortgroupData == null || properties == null) {
         return;
      }

      // For each portgroup we should set the Port binding according to the
      // data from the server. For dynamic portgroups we should display warning
      if (dvPortgroupData.type
            .equals(PortgroupType.lateBinding.toString())) {
         properties.showDynamicPortBindingWarning = true;
         // by default for dynamic portgroups should set early binding
         properties.type = PortgroupType.earlyBinding.toString();
      } else {
         properties.type = dvPortgroupData.type;
         properties.showDynamicPortBindingWarning = false;
      }

   }

   /**
    * Sets autoExpand. It reads the raw server type, not properties.type, so a late-binding group
    * still counts as not early here even though the dialog shows it as early binding.
    */
   private static void setPortAllocationProperties(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {

      if (dvPortgroupData == null || properties == null) {
         return;
      }

      // If the portgroup is not uplink and port binding is not early
      // binding
      if (!dvPortgroupData.isUplink &&
            dvPortgroupData.type != null &&
            !dvPortgroupData.type.equals(PortgroupType.earlyBinding.toString())) {
         // Non-uplink groups whose binding is not early are always shown with auto-expand on. For
         // example, isUplink false with type lateBinding gives true whatever the server reported.
         properties.autoExpand = true;
      } else {
         properties.autoExpand = dvPortgroupData.autoExpand;
      }
   }

   /**
    * Unlike the security, teaming and shaping setters, this one also runs for uplink port groups.
    * It copies the six VLAN fields worked out by the policy parser from the port config and the
    * switch's private VLAN config.
    */
   private static void setVlanSettings(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties != null &&
            dvPortgroupData != null &&
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

         DvpgVlanPolicyModel vlanPolicyModel = DvPortgroupPolicyParser.getVlanPolicyModel(
               defaultPortConfig, dvPortgroupData.pvlanConfig);

         properties.vlanType = vlanPolicyModel.vlanType;
         properties.vlanId = vlanPolicyModel.vlanId;
         properties.vlanTrunkRanges = vlanPolicyModel.vlanTrunkRanges;
         properties.vlanTrunkNumericRanges = vlanPolicyModel.vlanTrunkNumericRanges;
         properties.pvlanId = vlanPolicyModel.pvlanId;
         properties.pvlanConfig = vlanPolicyModel.pvlanConfig;
      }
   }

   /**
    * Runs only for non-uplink groups with a VMware port config. Whether MAC learning is supported
    * comes from the switch capability and is passed to the parser, which returns the full security
    * model copied here.
    */
   private static void setSecurityPolicy(final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties != null &&
            dvPortgroupData != null &&
            !dvPortgroupData.isUplink &&
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;
         FeatureCapability capability = null;
         if (dvPortgroupData.dvsCapability != null) {
            // The switch's featuresSupported is cast to the VMware-specific FeatureCapability to
            // reach macLearningSupported.
            capability = (FeatureCapability) dvPortgroupData.dvsCapability.featuresSupported;
         }
         // A missing capability, or a null support flag, counts as MAC learning not supported.
         boolean macLearningSupported = capability != null && capability.macLearningSupported != null && capability.macLearningSupported;

         DvpgSecurityPolicyModel securityPolicyModel = DvPortgroupPolicyParser.getSecurityPolicyModel(
               defaultPortConfig, macLearningSupported);
         properties.allowPromiscuous = securityPolicyModel.allowPromiscuous;
         properties.forgedTransmits = securityPolicyModel.forgedTransmits;
         properties.macChanges = securityPolicyModel.macChanges;
         properties.macLearningEnabled = securityPolicyModel.macLearningEnabled;
         properties.allowUnicastFlooding = securityPolicyModel.allowUnicastFlooding;
         properties.limit = securityPolicyModel.limit;
         properties.limitPolicy = securityPolicyModel.limitPolicy;
         properties.macLearningSupported = securityPolicyModel.macLearningSupported;
      }
   }

   /**
    * Runs only for non-uplink groups. The failover model is built from the port config together
    * with the switch's uplink port names, LACP group configs and allowed load-balancing modes.
    */
   private static void setTeamingAndFailoverPolicy(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties != null &&
            dvPortgroupData != null &&
            !dvPortgroupData.isUplink &&
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;
         DvpgFailoverPolicyModel failoverPolicyModel = DvPortgroupPolicyParser.getTeamingAndFailoverPolicy(defaultPortConfig,
               dvPortgroupData.uplinkPortNames, dvPortgroupData.lacpGroupConfigs, dvPortgroupData.loadBalancingModes);
         properties.failoverOrder = failoverPolicyModel.failoverOrder;
         properties.loadBalancing = failoverPolicyModel.loadBalancing;
         properties.loadBalancingModes = failoverPolicyModel.loadBalancingModes;
         properties.beaconProbing = failoverPolicyModel.beaconProbing;
         properties.notifySwitches = failoverPolicyModel.notifySwitches;
         properties.rollingOrder = failoverPolicyModel.rollingOrder;
      }
   }

   /**
    * Also skipped when network offload is enabled. This depends on
    * properties.isDvsNetworkOffloadEnabled having been set before this setter runs.
    */
   private static void setTrafficShapingPolicy(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties != null &&
            dvPortgroupData != null &&
            !dvPortgroupData.isUplink && 
            !properties.isDvsNetworkOffloadEnabled && 
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;
         DvpgTrafficShapingPolicyModel trafficShapingPolicyModel = DvPortgroupPolicyParser
               .getTrafficShapingPolicies(defaultPortConfig);
         properties.inShapingPolicy = trafficShapingPolicyModel.inShapingPolicy;
         properties.outShapingPolicy = trafficShapingPolicyModel.outShapingPolicy;
      }
   }

   /**
    * Applies to uplink and non-uplink groups alike. Whether IPFIX is supported and enabled is
    * decided by the parser from the port config and the switch's IPFIX capability.
    */
   private static void setIpfixPolicy(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties != null &&
            dvPortgroupData != null &&
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

         DvpgMonitoringPolicyModel monitoringPolicyModel = DvPortgroupPolicyParser
               .getIpfixPolicy(defaultPortConfig,
                     dvPortgroupData.ipfixCapability);
         properties.ipfixSupported = monitoringPolicyModel.ipfixSupported;
         properties.ipfixEnabled = monitoringPolicyModel.ipfixEnabled;
      }
   }

   /**
    * When the switch reports resource management support, the pool fields come from the parser.
    * Otherwise both support flags are false, the key is "-1" and the pool list is empty, so the
    * dialog always gets a non-null list.
    */
   private static void setNetworkResourcePool(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (properties == null) {
         return;
      }

      // Support is assumed only when both the capability and its featuresSupported are present and
      // the flag is set.
      boolean networkResourceManagementSupported = dvPortgroupData.dvsCapability != null
            && dvPortgroupData.dvsCapability.featuresSupported != null
            && dvPortgroupData.dvsCapability.featuresSupported.networkResourceManagementSupported;

      if (networkResourceManagementSupported) {
         // The default port config is passed as is, without the VmwarePortConfigPolicy check the
         // other setters make, along with the uplink flag, NIOC version and both pool lists.
         DvpgResourceAllocationPolicyModel resAllocPolicyModel = DvPortgroupPolicyParser
               .getResourceAllocationModel(
                     dvPortgroupData.defaultPortConfig,
                     dvPortgroupData.isUplink,
                     dvPortgroupData.niocVersion,
                     dvPortgroupData.vmVnicNetworkResourcePoolKey,
                     dvPortgroupData.vmVnicNetworkResourcePools,
                     dvPortgroupData.networkResourcePools);

         properties.isNetworkResourcePoolSupported = resAllocPolicyModel.isNetworkResourcePoolSupported;
         properties.isVmVnicResourcePoolSupported = resAllocPolicyModel.isVmVnicResourcePoolSupported;

         properties.networkResourcePoolKey = resAllocPolicyModel.networkResourcePoolKey;
         properties.networkResourcePools = resAllocPolicyModel.networkResourcePools;
      } else {
         // Set resource allocation properties
         properties.isNetworkResourcePoolSupported = false;
         properties.isVmVnicResourcePoolSupported = false;
         properties.networkResourcePoolKey = "-1";
         properties.networkResourcePools = new ArrayList<>();
      }
   }

   /**
    * Applies to uplink groups too and copies only the blocked-ports flag from the parsed misc
    * policy.
    */
   private static void setPortBlockedPolicy(
         final EditDvPortgroupDialogData dvPortgroupData,
         final EditDvPortgroupDialogProperties properties) {
      if (dvPortgroupData != null &&
            properties != null &&
            dvPortgroupData.defaultPortConfig != null &&
            dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {
         
         VmwarePortConfigPolicy defaultPortConfig = (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

         DvpgMiscPolicyModel miscPolicyModel = DvPortgroupPolicyParser
               .getPortBlockedPolicyModel(defaultPortConfig);
         properties.arePortsBlocked = miscPolicyModel.arePortsBlocked;
      }
   }

}
