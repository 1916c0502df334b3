/*
 * Builds the values the edit dialog shows for a distributed port group from the data loaded for
 * it. The public method copies the plain fields, then runs a fixed series of private setters that
 * fill the same properties object. Each setter hands part of the port group data to
 * DvPortgroupPolicyParser for one policy area and copies the returned model's fields across. Five
 * setters return without change when an argument is null or the default port config is not a
 * VmwarePortConfigPolicy. Security, teaming and traffic shaping are also skipped for uplink port
 * groups, so those fields keep their defaults there.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupType;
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

public class EditDvPortgroupParser {

   /**
    * Returns a new properties object on each call. The argument must not be null: its fields are
    * read directly before any setter runs, so the setters' own null guards never fire from this
    * path.
    */
   public static EditDvPortgroupDialogProperties getDvPortgroupDialogProperties(
         EditDvPortgroupDialogData dvPortgroupData) {

      EditDvPortgroupDialogProperties properties = new EditDvPortgroupDialogProperties();
      properties.name = dvPortgroupData.name;
      properties.configVersion = dvPortgroupData.configVersion;
      properties.description = dvPortgroupData.description;

      // Runs before the other setters but depends on none of them; each setter reads only
      // dvPortgroupData and writes separate fields.
      setNetworkResourcePool(dvPortgroupData, properties);

      // With the rule below, 128 existing ports give a ceiling of 8192, 8192 give 8192, and 16384
      // give 16384.
      properties.numPorts = dvPortgroupData.numPorts;
      // If the existing number of ports is < 8192, the user can edit the
      // number of ports up to 8192. However, if the number of existing ports
      // is over 8192 (e.g. 16K), the user can only reduce the number of ports.
      properties.maxNumPorts = dvPortgroupData.numPorts > 8192 ? dvPortgroupData.numPorts
            : 8192;

      properties.isUplink = dvPortgroupData.isUplink;

      // The allocation setter after this one reads the stored type, not the rewritten one. A
      // non-uplink lateBinding group is therefore shown as earlyBinding yet still gets autoExpand
      // forced to true.
      setPortBindingProperties(dvPortgroupData, properties);

      setPortAllocationProperties(dvPortgroupData, properties);

      setVlanSettings(dvPortgroupData, properties);

      setSecurityPolicy(dvPortgroupData, properties);

      setTeamingAndFailoverPolicy(dvPortgroupData, properties);

      setTrafficShapingPolicy(dvPortgroupData, properties);

      setIpfixPolicy(dvPortgroupData, properties);

      setPortBlockedPolicy(dvPortgroupData, properties);

      // A fresh holder is created here so the parser has a non-null target to fill; it is the last
      // step, after all dialog fields are set.
      properties.dvPortgroupPortProperties = new DvPortgroupPortProperties();
      DvPortgroupPolicyParser.setAdvancedPortPolicies(
            dvPortgroupData.policy,
            dvPortgroupData.isUplink,
            false,
            dvPortgroupData.dvsCapability,
            dvPortgroupData.niocVersion,
            properties.dvPortgroupPortProperties);

      return properties;
   }

   /**
    * Late binding is shown as earlyBinding with a warning flag raised; any other type is copied as
    * is with the flag cleared. The type is dereferenced with no null check, so a null type throws
    * a NullPointerException here.
    */
   private static void setPortBindingProperties(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (dvPortgroupData == null || properties == null) {
         return;
      }

      // Comparison is against the enum constant's string form, because the data holds the type as
      // a string.
      if (dvPortgroupData.type.equals(PortgroupType.lateBinding.toString())) {
         properties.showDynamicPortBindingWarning = true;
         properties.type = PortgroupType.earlyBinding.toString();
      } else {
         properties.type = dvPortgroupData.type;
         properties.showDynamicPortBindingWarning = false;
      }
   }

   /**
    * Example: a non-uplink group of type earlyBinding keeps its stored autoExpand, while a
    * non-uplink group of any other type gets true. Uplinks always keep the stored value. A null
    * type also keeps it, because of the null check on type.
    */
   private static void setPortAllocationProperties(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (dvPortgroupData == null || properties == null) {
         return;
      }

      // Non-uplink port groups that are not static binding always auto expand
      if (dvPortgroupData.isUplink == false
            && dvPortgroupData.type != null
            && dvPortgroupData.type
                  .equals(PortgroupType.earlyBinding.toString()) == false) {
         properties.autoExpand = true;
      } else {
         properties.autoExpand = dvPortgroupData.autoExpand;
      }
   }

   /**
    * Unlike security and teaming, this also runs for uplink port groups. The private VLAN config
    * is passed alongside the port config so the parser can fill the pvlan fields of the model.
    */
   private static void setVlanSettings(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties == null
            || dvPortgroupData == null
            || dvPortgroupData.defaultPortConfig == null
            || dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy == false) {
         return;
      }

      VmwarePortConfigPolicy defaultPortConfig =
            (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

      // Every VLAN field on the properties is overwritten from the model, including the numeric
      // trunk ranges as well as the text ones.
      DvpgVlanPolicyModel vlanPolicyModel = DvPortgroupPolicyParser
            .getVlanPolicyModel(defaultPortConfig, dvPortgroupData.pvlanConfig);
      properties.vlanType = vlanPolicyModel.vlanType;
      properties.vlanId = vlanPolicyModel.vlanId;
      properties.vlanTrunkRanges = vlanPolicyModel.vlanTrunkRanges;
      properties.vlanTrunkNumericRanges = vlanPolicyModel.vlanTrunkNumericRanges;
      properties.pvlanId = vlanPolicyModel.pvlanId;
      properties.pvlanConfig = vlanPolicyModel.pvlanConfig;
   }

   /**
    * Uplink port groups are excluded, so their promiscuous, forged-transmit and MAC-change fields
    * are never set here. The parser gets false as its second argument.
    */
   private static void setSecurityPolicy(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties == null
            || dvPortgroupData == null
            || dvPortgroupData.isUplink == true
            || dvPortgroupData.defaultPortConfig == null
            || dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy == false) {
         return;
      }

      VmwarePortConfigPolicy defaultPortConfig =
            (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

      DvpgSecurityPolicyModel securityPolicyModel =
            DvPortgroupPolicyParser.getSecurityPolicyModel(defaultPortConfig, false);
      properties.allowPromiscuous = securityPolicyModel.allowPromiscuous;
      properties.forgedTransmits = securityPolicyModel.forgedTransmits;
      properties.macChanges = securityPolicyModel.macChanges;
   }

   /**
    * Also skipped for uplinks. The parser receives the uplink port names, the LACP group configs
    * and the available load-balancing modes along with the port config.
    */
   private static void setTeamingAndFailoverPolicy(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties == null
            || dvPortgroupData == null
            || dvPortgroupData.isUplink == true
            || dvPortgroupData.defaultPortConfig == null
            || dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy == false) {
         return;
      }

      VmwarePortConfigPolicy defaultPortConfig =
            (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

      DvpgFailoverPolicyModel failoverPolicyModel =
         DvPortgroupPolicyParser.getTeamingAndFailoverPolicy(
                  defaultPortConfig, dvPortgroupData.uplinkPortNames,
                  dvPortgroupData.lacpGroupConfigs,
                  dvPortgroupData.loadBalancingModes);

      properties.failoverOrder = failoverPolicyModel.failoverOrder;
      properties.loadBalancing = failoverPolicyModel.loadBalancing;
      // This replaces any modes list already on the properties with the one the model returns.
      properties.loadBalancingModes = failoverPolicyModel.loadBalancingModes;
      properties.beaconProbing = failoverPolicyModel.beaconProbing;
      properties.notifySwitches = failoverPolicyModel.notifySwitches;
      properties.rollingOrder = failoverPolicyModel.rollingOrder;
   }

   /**
    * Same guard as the security and teaming setters, written as a positive condition. When it
    * fails, both shaping policies keep their defaults.
    */
   private static void setTrafficShapingPolicy(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties != null
            && dvPortgroupData != null
            && dvPortgroupData.isUplink == false
            && dvPortgroupData.defaultPortConfig != null
            && dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig =
               (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;

         DvpgTrafficShapingPolicyModel trafficShapingPolicyModel =
               DvPortgroupPolicyParser
                     .getTrafficShapingPolicies(defaultPortConfig);
         properties.inShapingPolicy = trafficShapingPolicyModel.inShapingPolicy;
         properties.outShapingPolicy = trafficShapingPolicyModel.outShapingPolicy;
      }
   }

   /**
    * Runs for uplink and non-uplink groups alike. The switch's IPFIX capability is passed so the
    * model reports whether IPFIX is supported as well as whether it is enabled.
    */
   private static void setIpfixPolicy(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties != null
            && dvPortgroupData != null
            && dvPortgroupData.defaultPortConfig != null
            && dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {

         VmwarePortConfigPolicy defaultPortConfig =
               (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;
         DvpgMonitoringPolicyModel monitoringPolicyModel = DvPortgroupPolicyParser
               .getIpfixPolicy(defaultPortConfig,
                     dvPortgroupData.ipfixCapability);

         properties.ipfixSupported = monitoringPolicyModel.ipfixSupported;
         properties.ipfixEnabled = monitoringPolicyModel.ipfixEnabled;
      }
   }

   /**
    * Only properties is null-checked: dvPortgroupData is read directly, so a null argument throws.
    * The default port config goes to the parser without the VmwarePortConfigPolicy check the other
    * setters make.
    */
   private static void setNetworkResourcePool(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (properties == null) {
         return;
      }

      // The NIOC version, the VM vNIC pool key and both pool lists go to the parser, which decides
      // which resource pool options are supported.
      DvpgResourceAllocationPolicyModel resAllocPolicyModel =
            DvPortgroupPolicyParser.getResourceAllocationModel(
                  dvPortgroupData.defaultPortConfig,
                  dvPortgroupData.isUplink,
                  dvPortgroupData.niocVersion,
                  dvPortgroupData.vmVnicNetworkResourcePoolKey,
                  dvPortgroupData.vmVnicNetworkResourcePools,
                  dvPortgroupData.networkResourcePools);

      properties.isNetworkResourcePoolSupported =
            resAllocPolicyModel.isNetworkResourcePoolSupported;
      properties.isVmVnicResourcePoolSupported =
            resAllocPolicyModel.isVmVnicResourcePoolSupported;
      properties.networkResourcePoolKey =
            resAllocPolicyModel.networkResourcePoolKey;
      properties.networkResourcePools = resAllocPolicyModel.networkResourcePools;
   }

   /**
    * Runs for uplink port groups too, so the blocked flag is filled whenever the default port
    * config is a VmwarePortConfigPolicy.
    */
   private static void setPortBlockedPolicy(
         EditDvPortgroupDialogData dvPortgroupData,
         EditDvPortgroupDialogProperties properties) {
      if (dvPortgroupData == null
            || properties == null
            || dvPortgroupData.defaultPortConfig == null
            || dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy == false) {
         return;
      }

      VmwarePortConfigPolicy defaultPortConfig =
            (VmwarePortConfigPolicy) dvPortgroupData.defaultPortConfig;
      DvpgMiscPolicyModel miscPolicyModel =
            DvPortgroupPolicyParser.getPortBlockedPolicyModel(defaultPortConfig);
      properties.arePortsBlocked = miscPolicyModel.arePortsBlocked;
   }

}
