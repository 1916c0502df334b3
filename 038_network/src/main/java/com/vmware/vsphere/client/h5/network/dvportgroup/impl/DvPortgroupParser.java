/*
 * Turns vSphere distributed portgroup data, both VIM binding objects and client model objects,
 * into display-ready `DvPortgroupProperties` and `PortPolicy` values. `getPortgroupProperties`
 * works out availability flags from the uplink flag, network offload and NIOC version. It then
 * fills name, binding, resource pool and NSX fields, and hands the advanced policies to
 * `DvPortgroupPolicyParser`. The two `getPortPolicy` overloads read a portgroup's default port
 * config or a single port's setting. They pass it through private helpers for shaping, security,
 * MAC learning, VLAN, teaming and LACP. Those helpers turn missing policy values into fixed
 * defaults. The only shared state is a few static constants.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.impl;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.IntPolicy;
import com.vmware.vim.binding.vim.LongPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpFeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupProperties;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.MacLearning;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.Security;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TeamingAndFailover;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TrafficShaping;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.Vlan;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupPropertiesData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupPropertiesDvsData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPoliciesData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Distributed portgroup parser utility
 */
public class DvPortgroupParser {

   private static final Log _logger = LogFactory.getLog(DvPortgroupParser.class);
   /**
    * Limit policy that `getMacLearningPolicy` reports when the MAC learning policy has no
    * `limitPolicy` of its own.
    */
   private static final String LIMIT_POLICY = "allow";
   /**
    * MAC learning limit that `getMacLearningPolicy` reports when the policy's `limit` is null.
    */
   private static final int LIMIT = 4096;

   /**
    * The class has only static members, so instances are not needed and this constructor blocks
    * them.
    */
   private DvPortgroupParser() {
      // private constructor
   }

   /**
    * Finds the portgroup whose key and owning switch UUID both match. Portgroup keys are compared
    * together with the switch, so two switches can hold portgroups with the same key and
    * `switchUuid` picks between them. Every element of the array and its `key` must be non-null.
    */
   public static DvPortgroupData getDistributedPortGroupData(String key, String switchUuid,
         DvPortgroupData[] dvPortgroupData) {
      // Any missing argument or an empty array gives null straight away, the same result as "no
      // match".
      if (key == null || switchUuid == null || dvPortgroupData == null || dvPortgroupData.length == 0) {
         return null;
      }

      for (DvPortgroupData portgroupData : dvPortgroupData) {
         // An entry without `dvsPolicyData` can never match, even if its key is equal. The first
         // entry that matches wins, so later duplicates are ignored.
         if (portgroupData.key.equals(key)
               && portgroupData.dvsPolicyData != null
               && switchUuid.equals(portgroupData.dvsPolicyData.dvsUuid)) {
            return portgroupData;
         }
      }
      return null;
   }

   /**
    * Converts the given {@link DvPortgroupPropertiesData} to portgroup properties format.
    */
   public static DvPortgroupProperties getPortgroupProperties(
         DvPortgroupPropertiesData dvPortgroupPropertiesData) {
      // A null input still gives a new, empty properties object rather than null, so callers never
      // have to null-check the result.
      DvPortgroupProperties dvPortgroupProperties = new DvPortgroupProperties();
      if (dvPortgroupPropertiesData == null) {
         return dvPortgroupProperties;
      }

      // A null Boolean counts as false here. A null NIOC version becomes 0, which matches neither
      // 2 nor 3, so no resource pool name is set later.
      boolean isUplink = dvPortgroupPropertiesData.isUplink != null
            ? dvPortgroupPropertiesData.isUplink : false;
      int niocVersion = dvPortgroupPropertiesData.niocVersion == null ? 0
            : dvPortgroupPropertiesData.niocVersion.intValue();
      boolean isNetworkOffloadEnabled = dvPortgroupPropertiesData.isDvsNetworkOffloadEnabled != null
            ? dvPortgroupPropertiesData.isDvsNetworkOffloadEnabled : false;

      // Entity names can carry escaped special characters, and they are unescaped here before
      // display.
      dvPortgroupProperties.name = MixedUtil
            .unescapeVimEntityNameSpecialChars(dvPortgroupPropertiesData.name);
      dvPortgroupProperties.description = dvPortgroupPropertiesData.description;
      dvPortgroupProperties.portBinding = dvPortgroupPropertiesData.type;
      // Binding counts as static only when the type string equals the `earlyBinding` enum name. A
      // null type counts as not static.
      boolean isPortBindingStatic = dvPortgroupPropertiesData.type != null
            && dvPortgroupPropertiesData.type
                  .equals(DistributedVirtualPortgroup.PortgroupType.earlyBinding.name());

      // Port allocation is copied only for static-binding, non-uplink portgroups. In every other
      // case the field is left as the new object had it.
      boolean isAutoExpandAvailable = isPortBindingStatic && !isUplink;

      if (isAutoExpandAvailable) {
         dvPortgroupProperties.portAllocation = dvPortgroupPropertiesData.autoExpand;
      }

      dvPortgroupProperties.numberOfPorts = dvPortgroupPropertiesData.numPorts;

      // Falls back to an empty DVS-related data object, so the pool and capability reads below do
      // not dereference null.
      DvPortgroupPropertiesDvsData dvPortGroupDvsRelatedData = dvPortgroupPropertiesData.dvPortGroupDvsRelatedData != null
            ? dvPortgroupPropertiesData.dvPortGroupDvsRelatedData : new DvPortgroupPropertiesDvsData();

      // The two flags cannot both be true, because `niocVersion` holds one value. For example, a
      // non-uplink portgroup with offload off and `niocVersion` 3 takes the v3 branch. With
      // version 2 it takes the v2 branch only when `policy` is also non-null. Otherwise
      // `vmVnicResourcePoolName` is left unset.
      boolean isVmVnicResourcePoolAvailable = !isUplink
            && !isNetworkOffloadEnabled && niocVersion == 3;
      boolean isNetIormAvailable = !isUplink && !isNetworkOffloadEnabled && niocVersion == 2;

      if (isVmVnicResourcePoolAvailable) {
         // For DVS with NIOC v3: VM vNIC network resource pool binding
         dvPortgroupProperties.vmVnicResourcePoolName = getVmVnicNetworkResourcePoolNameForNiocV3(
               dvPortgroupPropertiesData.vmVnicNetworkResourcePoolKey,
               dvPortGroupDvsRelatedData.vmVnicNetworkResourcePool);
      } else if (isNetIormAvailable && dvPortgroupPropertiesData.policy != null) {
         // For DVS with NIOC v2: network resource pool binding
         dvPortgroupProperties.vmVnicResourcePoolName = getVmVnicNetworkResourcePoolNameForNiocV2(
               dvPortgroupPropertiesData.networkResourcePoolKey,
               dvPortGroupDvsRelatedData.networkResourcePool);
      }

      dvPortgroupProperties.isNsxPortgroup = dvPortgroupPropertiesData.isNsxPortgroup;
      dvPortgroupProperties.isDvsNetworkOffloadEnabled = isNetworkOffloadEnabled;

      // NSX transport zone, logical switch and segment are copied only for NSX portgroups. VLAN
      // and VNI also need the default config to be the VMware-specific policy type.
      if (dvPortgroupPropertiesData.isNsxPortgroup) {
         dvPortgroupProperties.transportZone = dvPortgroupPropertiesData.transportZoneName;
         dvPortgroupProperties.logicalSwitchId = dvPortgroupPropertiesData.logicalSwitchUuid;
         dvPortgroupProperties.segmentId = dvPortgroupPropertiesData.segmentId;

         if (dvPortgroupPropertiesData.defaultPortConfig instanceof VmwarePortConfigPolicy) {
            VmwarePortConfigPolicy vmwarePortConfigPolicy = (VmwarePortConfigPolicy) dvPortgroupPropertiesData.defaultPortConfig;
            // The VLAN for NSX portgroups is resolved against the private VLAN entries carried on
            // the properties data itself.
            dvPortgroupProperties.vlan = getVlan(vmwarePortConfigPolicy,
                  dvPortgroupPropertiesData.pvlanConfig);
            IntPolicy vni = vmwarePortConfigPolicy.getVNI();
            // Only a positive VNI is reported. A missing, zero or negative VNI leaves `vni` unset.
            if (vni != null && vni.value != null && vni.value.intValue() > 0) {
               dvPortgroupProperties.vni = vni.value;
            }
         }
      }

      // This runs last and writes into the same properties object, using the same uplink, offload
      // and NIOC values worked out above.
      DvPortgroupPolicyParser.setAdvancedPortPolicies(dvPortgroupPropertiesData.policy,
            isUplink, isNetworkOffloadEnabled,
            dvPortGroupDvsRelatedData.dvsCapability,
            niocVersion,
            dvPortgroupProperties);

      return dvPortgroupProperties;
   }

   /**
    * Builds the port policy from a portgroup's default port config. The result is null when the
    * data or its default config is missing.
    */
   public static PortPolicy getPortPolicy(DvPortgroupData dvPortGroupData) {
      if (dvPortGroupData == null || dvPortGroupData.defaultPortConfig == null) {
         return null;
      }

      PortPolicy resultPortPolicy = new PortPolicy();

      boolean isNetworkOffloadEnabled = dvPortGroupData.isDvsNetworkOffloadEnabled != null
            ? dvPortGroupData.isDvsNetworkOffloadEnabled : false;

      // Shaping is suppressed (null) for uplink portgroups and when network offload is on.
      // Otherwise the inbound and outbound policies are converted separately.
      resultPortPolicy.inTrafficShaping =
            (dvPortGroupData.isUplink || isNetworkOffloadEnabled)
                  ? null
                  : getTrafficShaping(dvPortGroupData.defaultPortConfig.inShapingPolicy);
      resultPortPolicy.outTrafficShaping =
            (dvPortGroupData.isUplink || isNetworkOffloadEnabled)
                  ? null
                  : getTrafficShaping(dvPortGroupData.defaultPortConfig.outShapingPolicy);
      // `blocked` stays a nullable Boolean, so an absent policy shows as null rather than false.
      resultPortPolicy.blocked = getBooleanPolicyValue(dvPortGroupData.defaultPortConfig.blocked);
      // Only the VMware-specific config carries the policies below. With any other config type the
      // result holds just shaping and `blocked`.
      if (dvPortGroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {
         VmwarePortConfigPolicy vmwarePortConfig =
               (VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig;

         // Security and MAC learning are not reported for uplink portgroups.
         if (!dvPortGroupData.isUplink) {
            // MAC learning counts as supported only when switch policy data exists and its flag is
            // explicitly true.
            boolean isMacLearningSupported =

                  dvPortGroupData.dvsPolicyData != null
                        && dvPortGroupData.dvsPolicyData.macLearningSupported != null
                        && dvPortGroupData.dvsPolicyData.macLearningSupported;
            resultPortPolicy.security = getSecurityPolicy(vmwarePortConfig, isMacLearningSupported);
            // When MAC learning is supported, security was read from the MAC management policy
            // rather than the security policy, and the MAC learning block is added as well.
            if (isMacLearningSupported) {
               resultPortPolicy.macLearning =
                     getMacLearningPolicy(vmwarePortConfig, isMacLearningSupported);
            }
         }
         // Without switch policy data an empty array is passed, so a private VLAN lookup simply
         // finds no entry.
         PvlanMapEntry[] pvlanConfig = (dvPortGroupData.dvsPolicyData != null) ? dvPortGroupData.dvsPolicyData.pvlanMapEntry
               : new PvlanMapEntry[0];
         resultPortPolicy.vlan = getVlan(vmwarePortConfig, pvlanConfig);
         resultPortPolicy.monitoring = getBooleanPolicyValue(vmwarePortConfig.ipfixEnabled);
         // Without switch policy data the uplink and LAG names are null, and
         // `getUnusedUplinkNames` skips null lists.
         String[] uplinkNames =
               (dvPortGroupData.dvsPolicyData != null) ? dvPortGroupData.dvsPolicyData.uplinkNames
                     : null;
         String[] lags =
               (dvPortGroupData.dvsPolicyData != null)
                     ? getLagNames(dvPortGroupData.dvsPolicyData.lags)
                     : null;
         // Teaming and failover are not reported for uplink portgroups.
         resultPortPolicy.teamingAndFailover = dvPortGroupData.isUplink
               ? null
               : getTeamingAndFailover(vmwarePortConfig.uplinkTeamingPolicy, uplinkNames, lags);

         LacpFeatureCapability lacpFeatureCapability =
               (dvPortGroupData.dvsPolicyData != null)
                     ? dvPortGroupData.dvsPolicyData.lacpCapability
                     : null;
         // Basic LACP applies only to uplink portgroups on a switch that supports LACP in the
         // "singleLag" version. `dvsPolicyData` is dereferenced last, and a non-null capability
         // already implies it exists, so the short-circuit keeps that read safe.
         resultPortPolicy.basicLacpAvailable = dvPortGroupData.isUplink
               && lacpFeatureCapability != null
               && lacpFeatureCapability.lacpSupported
               && "singleLag".equals(dvPortGroupData.dvsPolicyData.lacpVersion);
         if (resultPortPolicy.basicLacpAvailable) {
            // `lacpPolicy` and its `mode` and `enable` values must be present whenever basic LACP
            // is available, because they are read without null checks.
            resultPortPolicy.lacp = new PortPolicy.Lacp();
            resultPortPolicy.lacp.mode = ((VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig).lacpPolicy.mode
                  .getValue();
            resultPortPolicy.lacp.enable = ((VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig).lacpPolicy.enable
                  .getValue();
         }

         resultPortPolicy.isNsxPortgroup = dvPortGroupData.isNsxPortgroup;
         // As in `getPortgroupProperties`, only a positive VNI on an NSX portgroup is reported.
         if (dvPortGroupData.isNsxPortgroup && vmwarePortConfig.VNI != null
                 && vmwarePortConfig.VNI.value != null
                 && vmwarePortConfig.VNI.value.intValue() > 0) {
            resultPortPolicy.vni = vmwarePortConfig.VNI.value;
         }
      }

      return resultPortPolicy;
   }

   /**
    * Same mapping for a single port's settings. Shaping is suppressed only for uplinks, with no
    * offload check, and LACP, NSX and VNI are not filled.
    */
   public static PortPolicy getPortPolicy(DvsPortPoliciesData dvPortGroupData) {
      if (dvPortGroupData == null || dvPortGroupData.portSetting == null) {
         return null;
      }

      PortPolicy resultPortPolicy = new PortPolicy();

      resultPortPolicy.inTrafficShaping =
            dvPortGroupData.isUplink ? null : getTrafficShaping(dvPortGroupData.portSetting.inShapingPolicy);
      resultPortPolicy.outTrafficShaping =
            dvPortGroupData.isUplink ? null : getTrafficShaping(dvPortGroupData.portSetting.outShapingPolicy);
      resultPortPolicy.blocked = getBooleanPolicyValue(dvPortGroupData.portSetting.blocked);
      if (dvPortGroupData.portSetting instanceof VmwarePortConfigPolicy) {
         VmwarePortConfigPolicy vmwarePortConfig =
               (VmwarePortConfigPolicy) dvPortGroupData.portSetting;

         if (!dvPortGroupData.isUplink) {
            boolean isMacLearningSupported =

                  dvPortGroupData.dvsPolicyData != null
                        && dvPortGroupData.dvsPolicyData.macLearningSupported != null
                        && dvPortGroupData.dvsPolicyData.macLearningSupported;
            resultPortPolicy.security = getSecurityPolicy(vmwarePortConfig, isMacLearningSupported);
            if (isMacLearningSupported) {
               resultPortPolicy.macLearning =
                     getMacLearningPolicy(vmwarePortConfig, isMacLearningSupported);
            }
         }
         // An empty array stands in for absent switch data, so the private VLAN lookup simply
         // finds nothing.
         PvlanMapEntry[] pvlanConfig = (dvPortGroupData.dvsPolicyData != null) ? dvPortGroupData.dvsPolicyData.pvlanMapEntry
               : new PvlanMapEntry[0];
         resultPortPolicy.vlan = getVlan(vmwarePortConfig, pvlanConfig);
         resultPortPolicy.monitoring = getBooleanPolicyValue(vmwarePortConfig.ipfixEnabled);
         // For non-uplink ports `dvsPolicyData` is read here without a null check, so it must be
         // present.
         resultPortPolicy.teamingAndFailover = dvPortGroupData.isUplink ? null : getTeamingAndFailover(
               vmwarePortConfig.uplinkTeamingPolicy,
               dvPortGroupData.dvsPolicyData.uplinkNames,
               getLagNames(dvPortGroupData.dvsPolicyData.lags));
      }

      return resultPortPolicy;
   }

   /*
    * Creates {@link TeamingAndFailover} object from distributed virtual switch data
    */

   private static TeamingAndFailover getTeamingAndFailover(
         UplinkPortTeamingPolicy uplinkTeamingPolicy, String[] uplinkNames, String[] lagNames) {
      // Returns null when there is no teaming policy at all.
      TeamingAndFailover teamingAndFailover = null;
      if (uplinkTeamingPolicy != null) {
         teamingAndFailover = new TeamingAndFailover();
         // A missing notify-switches value defaults to false.
         teamingAndFailover.notifySwitches = getBooleanPolicyValue(uplinkTeamingPolicy.notifySwitches, false);
         // failback is the inverse of rollingOrder; a missing rollingOrder counts as true
         teamingAndFailover.failback = !getBooleanPolicyValue(uplinkTeamingPolicy.rollingOrder, true);
         // Failure detection is set only when failure criteria exist, and a missing beacon check
         // counts as false.
         if (uplinkTeamingPolicy.failureCriteria != null) {
            teamingAndFailover.failureDetection = getBooleanPolicyValue(
                  uplinkTeamingPolicy.failureCriteria.checkBeacon, false);
         }
         // The load-balancing string is taken as is, or null when no policy value exists.
         teamingAndFailover.loadBalancing = uplinkTeamingPolicy.policy != null ? uplinkTeamingPolicy.policy.value : null;
         // The active and standby lists are fixed-size views over the policy arrays.
         // `getUnusedUplinkNames` calls `contains` on both, so they must be non-null by then.
         if (uplinkTeamingPolicy.uplinkPortOrder != null) {
            if (uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort != null) {
               teamingAndFailover.activeAdapters = Arrays
                     .asList(uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort);
            }
            if (uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort != null) {
               teamingAndFailover.standByAdapters = Arrays
                     .asList(uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort);
            }
         }
         // A null name array becomes a null list, which the unused-adapter calculation then skips.
         List<String> uplinkNamesList = (uplinkNames == null) ? null : Arrays.asList(uplinkNames);
         List<String> lagNamesList = (lagNames == null) ? null : Arrays.asList(lagNames);

         // Unused adapters = All adapters - Active Adapters - Standby Adapters
         teamingAndFailover.unusedAdapters = getUnusedUplinkNames(teamingAndFailover.activeAdapters,
               teamingAndFailover.standByAdapters, uplinkNamesList, lagNamesList);
      }
      return teamingAndFailover;
   }

   /**
    * Calculate Unused uplinkNames
    */
   private static List<String> getUnusedUplinkNames(List<String> activeAdapters,
         List<String> standByAdapters,
         List<String> uplinkNames,
         List<String> lagNames) {
      // Collects every uplink name and then every LAG name, in that order, that is neither active
      // nor standby. Example: uplinks [u1, u2, u3], LAGs [lag1], active [u1], standby [lag1] gives
      // [u2, u3]. Duplicate names in the input are kept.
      List<String> unusedUplinks = new ArrayList<String>();
      List<String> allUplinkNames = new ArrayList<String>();
      if (uplinkNames != null) {
         allUplinkNames.addAll(uplinkNames);
      }
      if (lagNames != null) {
         allUplinkNames.addAll(lagNames);
      }
      for (String uplink : allUplinkNames) {
         if (!activeAdapters.contains(uplink) && !standByAdapters.contains(uplink)) {
            unusedUplinks.add(uplink);
         }
      }
      return unusedUplinks;
   }

   /**
    * Returns the resource pool name for NIOC v2. The resource pool for this
    * version of NIOC is a type of {@link NetworkResourcePool}
    */
   public static String getVmVnicNetworkResourcePoolNameForNiocV2(String key, NetworkResourcePool[] poolsArray) {
      // A null key or "-1" means no pool is bound, and the localized "none" text is returned. An
      // unknown key returns null, unlike the v3 lookup, which returns the "na" text.
      if (key == null || key.equals("-1")) {
         return NetworkStringUtil.getString("dvpg.policy.iorm.pool.none");
      }

      if (poolsArray != null) {
         for (NetworkResourcePool pool : poolsArray) {
            // The first pool with a matching key and a non-null name wins. Null pools, keys and
            // names are skipped.
            if (pool != null && pool.key != null && pool.name != null && pool.key.equals(key)) {
               return pool.name;
            }
         }
      }
      return null;
   }

   private static TrafficShaping getTrafficShaping(
         DistributedVirtualPort.TrafficShapingPolicy shapingPolicy) {
      // Null when the switch reports no shaping policy. Otherwise `enabled` defaults to false when
      // missing.
      TrafficShaping trafficShaping = null;
      if (shapingPolicy != null) {
         trafficShaping = new TrafficShaping();
         trafficShaping.enabled = shapingPolicy.enabled != null && shapingPolicy.enabled.value != null
               ? shapingPolicy.enabled.value
               : false;
         // Summaries are formatted only when shaping is enabled. Missing average and peak
         // bandwidth fall back to 100000000, and a missing burst size falls back to 102400000. Bit
         // rates are formatted with a factor of 1000 and the burst size with 1024.
         if (trafficShaping.enabled) {
            trafficShaping.averageBandwidthSummary =
                  FormatUtil.getBitRateFormatted(
                        getLongValue(shapingPolicy.averageBandwidth, 100000000), 0, 1, 1000, true);

            trafficShaping.burstSizeSummary =
                  FormatUtil.getDataSizeFormatted(getLongValue(shapingPolicy.burstSize, 102400000),
                        0, 1, 1024, true);

            trafficShaping.peakBandwidthSummary =
                  FormatUtil.getBitRateFormatted(
                        getLongValue(shapingPolicy.peakBandwidth, 100000000), 0, 1, 1000, true);
         }
      }

      return trafficShaping;
   }

   private static Security getSecurityPolicy(VmwarePortConfigPolicy vmwarePortConfig,
         boolean isMacLearningSupported) {
      // A null config gives null. A Security object whose chosen source policy is absent is
      // returned with its fields untouched.
      Security security = new Security();
      if (vmwarePortConfig == null) {
         return null;
      }
      // MAC learning support picks the source. The MAC management policy holds plain Booleans,
      // while the security policy wraps each value in a `BoolPolicy`. Any missing value reads as
      // false.
      if (isMacLearningSupported) {
         if (vmwarePortConfig.macManagementPolicy != null) {
            security.allowPromiscuous = vmwarePortConfig.macManagementPolicy.allowPromiscuous != null
                  ? vmwarePortConfig.macManagementPolicy.allowPromiscuous.booleanValue()
                  : false;
            security.forgedTransmits = vmwarePortConfig.macManagementPolicy.forgedTransmits != null
                  ? vmwarePortConfig.macManagementPolicy.forgedTransmits.booleanValue()
                  : false;
            security.macChanges = vmwarePortConfig.macManagementPolicy.macChanges != null
                  ? vmwarePortConfig.macManagementPolicy.macChanges.booleanValue()
                  : false;
         }
      } else if (vmwarePortConfig.securityPolicy != null) {
         security.allowPromiscuous = vmwarePortConfig.securityPolicy.allowPromiscuous != null
               && vmwarePortConfig.securityPolicy.allowPromiscuous.value != null
                     ? vmwarePortConfig.securityPolicy.allowPromiscuous.value
                     : false;
         security.forgedTransmits = vmwarePortConfig.securityPolicy.forgedTransmits != null
               && vmwarePortConfig.securityPolicy.forgedTransmits.value != null
                     ? vmwarePortConfig.securityPolicy.forgedTransmits.value
                     : false;
         security.macChanges = vmwarePortConfig.securityPolicy.macChanges != null
               && vmwarePortConfig.securityPolicy.macChanges.value != null
                     ? vmwarePortConfig.securityPolicy.macChanges.value
                     : false;
      }

      return security;
   }

   private static MacLearning getMacLearningPolicy(VmwarePortConfigPolicy vmwarePortConfig,
         boolean isMacLearningSupported) {
      // Null unless the whole chain from the config down to the MAC learning policy is present.
      if (vmwarePortConfig == null || vmwarePortConfig.macManagementPolicy == null
            || vmwarePortConfig.macManagementPolicy.macLearningPolicy == null) {
         return null;
      }
      MacLearning macLearning = new MacLearning();
      macLearning.macLearningSupported = isMacLearningSupported;
      // `enabled` is copied as is, while the other fields get defaults. Unicast flooding defaults
      // to true, the limit to `LIMIT` (4096) and the limit policy to `LIMIT_POLICY`.
      macLearning.macLearningEnabled = vmwarePortConfig.macManagementPolicy.macLearningPolicy.enabled;
      macLearning.allowUnicastFlooding =
            vmwarePortConfig.macManagementPolicy.macLearningPolicy.allowUnicastFlooding != null
                  ? vmwarePortConfig.macManagementPolicy.macLearningPolicy.allowUnicastFlooding.booleanValue()
                  : true;
      macLearning.limit = vmwarePortConfig.macManagementPolicy.macLearningPolicy.limit != null
            ? vmwarePortConfig.macManagementPolicy.macLearningPolicy.limit.intValue()
            : LIMIT;
      macLearning.limitPolicy = vmwarePortConfig.macManagementPolicy.macLearningPolicy.limitPolicy != null
            ? vmwarePortConfig.macManagementPolicy.macLearningPolicy.limitPolicy
            : LIMIT_POLICY;

      return macLearning;
   }

   /**
    * `vmwarePortConfig` must be non-null. A VLAN ID of 0 gives type "none" with no value, and ID
    * 100 gives type "vlan" with value "100". Trunk ranges are turned into text by
    * `NumericRangeUtil`. A private VLAN is looked up among the switch's entries. Any other VLAN
    * spec type leaves both type and value unset.
    */
   private static Vlan getVlan(VmwarePortConfigPolicy vmwarePortConfig, PvlanMapEntry[] pvlanConfig) {
      Vlan vlan = new Vlan();
      if (vmwarePortConfig.vlan instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vmwarePortConfig.vlan;
         if (vlanIdSpec.vlanId == 0) {
            vlan.type = "none";
         } else {
            vlan.type = "vlan";
            vlan.value = String.valueOf(vlanIdSpec.vlanId);
         }
      } else if (vmwarePortConfig.vlan instanceof TrunkVlanSpec) {
         vlan.type = "trunk";
         vlan.value = NumericRangeUtil.asString(((TrunkVlanSpec) vmwarePortConfig.vlan).vlanId);
      } else if (vmwarePortConfig.vlan instanceof PvlanSpec) {
         PvlanMapEntry pvlanMapEntry =
               findPvlanMapEntry(pvlanConfig, ((PvlanSpec) vmwarePortConfig.vlan).pvlanId);
         vlan.type = "private";
         vlan.value = parsePvlanSpec(pvlanMapEntry);
      }
      return vlan;
   }

   /**
    * Formats the private vlan map entry from its type, primary and secondary VLAN IDs;
    * returns the "na" text when no entry is given.
    */
   private static String parsePvlanSpec(PvlanMapEntry pvlanMapEntry) {
      if (pvlanMapEntry == null) {
         return NetworkStringUtil.getString("na");
      } else {
         // The localized display format is filled from the type text, the primary VLAN ID and the
         // secondary VLAN ID.
         return NetworkStringUtil.getString("dvpg.policy.vlan.displayFormat",
               VlanUtil.getPvlanTypeText(pvlanMapEntry.pvlanType),
               Integer.toString(pvlanMapEntry.primaryVlanId),
               Integer.toString(pvlanMapEntry.secondaryVlanId));
      }
   }

   private static VmwareDistributedVirtualSwitch.PvlanMapEntry findPvlanMapEntry(
         PvlanMapEntry[] pvlanMapEntry, int pvlanId) {
      // Matches on the entry's secondary VLAN ID, not its primary, and returns the first match.
      // The array must be non-null. No match gives null, which `parsePvlanSpec` shows as "na".
      for (PvlanMapEntry entry : pvlanMapEntry) {
         if (entry.secondaryVlanId == pvlanId) {
            return entry;
         }
      }
      return null;
   }

   /**
    * Null LAGs give an empty array, so callers treat them as "no LAGs". Names keep the order of
    * the LAG configs, and each config must be non-null.
    */
   private static String[] getLagNames(LacpGroupConfig[] lags) {
      if (lags == null) {
         return new String[0];
      }
      String[] lagNames = new String[lags.length];
      for (int i = 0; i < lags.length; i++) {
         lagNames[i] = lags[i].name;
      }
      return lagNames;
   }

   /**
    * Keeps "no policy" distinct from false by returning null when the policy is absent.
    */
   private static Boolean getBooleanPolicyValue(BoolPolicy boolPolicy) {
      return boolPolicy != null ? boolPolicy.value : null;
   }

   /**
    * Applies the default when either the policy or its value is missing.
    */
   private static boolean getBooleanPolicyValue(BoolPolicy boolPolicy, boolean defaultValue) {
      Boolean policyValue = getBooleanPolicyValue(boolPolicy);
      return policyValue != null ? policyValue.booleanValue() : defaultValue;
   }

   /**
    * The default is used when either the policy or its value is absent.
    */
   private static Long getLongValue(LongPolicy valuePolicy, long defaultValue) {
      return valuePolicy != null && valuePolicy.value != null ? valuePolicy.value.longValue()
            : defaultValue;
   }

   /**
    * A null key or "-1" returns the localized default-pool text. A key with no matching pool
    * returns the "na" text, so this lookup never returns null.
    */
   private static String getVmVnicNetworkResourcePoolNameForNiocV3(
         String key, VmVnicNetworkResourcePool[] poolsArray) {
      if (key == null || key.equals("-1")) {
         return NetworkStringUtil
               .getString("dvpg.properties.vmVnicResPool.default");
      }

      if (poolsArray != null) {
         for (VmVnicNetworkResourcePool pool : poolsArray) {
            if (pool != null && pool.key != null && pool.name != null && pool.key.equals(key)) {
               return pool.name;
            }
         }
      }

      return NetworkStringUtil
            .getString("dvpg.properties.vmVnicResPool.na");
   }
}
