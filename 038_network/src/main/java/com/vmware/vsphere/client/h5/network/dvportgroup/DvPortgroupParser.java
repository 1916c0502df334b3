/*
 * Converts vSphere API distributed port group objects into the data structures the UI displays.
 * getPortgroupProperties builds a DvPortgroupProperties from the raw properties data. It picks a
 * resource pool name according to the NIOC version, then hands advanced policies to
 * DvPortgroupPolicyParser. The two getPortPolicy overloads build a
 * HostNetworkDetailsData.PortPolicy through private helpers for traffic shaping, security, VLAN
 * and teaming. For uplink groups, those helpers' shaping, security and teaming results are
 * replaced by null. Every member is static, and the only shared state is the logger.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.LongPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpFeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupProperties;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.Security;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TeamingAndFailover;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TrafficShaping;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.Vlan;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupPropertiesData;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPoliciesData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NumericRangeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains logic for converting from vim api objects to UI data structures for
 * Distributed Virtual Port Group related tasks.
 */
public class DvPortgroupParser {

   /**
    * Used only by getPvlanTypeText, to warn about a private VLAN type it does not recognise.
    */
   private static final Log _logger = LogFactory.getLog(DvPortgroupParser.class);

   /**
    * The private constructor blocks instantiation, since the class only exposes static conversion
    * helpers.
    */
   private DvPortgroupParser() {
   }

   /**
    * @param switchUuid The uuid of the vds, which the portgroup belongs to
    */
   public static DvPortgroupData getDistributedPortGroupData(
         String key,
         String switchUuid,
         DvPortgroupData[] dvPortgroupData) {

      // If any input is missing or the array is empty, the method returns null without searching.
      if (key == null || switchUuid == null
            || dvPortgroupData == null || dvPortgroupData.length == 0) {
         return null;
      }

      // A linear scan returns the first element whose key and switch uuid both match, so the same
      // key on two different switches stays distinct. Each element, and its key and switchUuid,
      // must be non-null because equals is called on them.
      for (DvPortgroupData portgroupData : dvPortgroupData) {
         if (portgroupData.key.equals(key)
               && portgroupData.switchUuid.equals(switchUuid)) {
            return portgroupData;
         }
      }

      return null;
   }

   /**
    * Gets normalised port group properties
    */
   public static DvPortgroupProperties getPortgroupProperties(
         DvPortgroupPropertiesData dvPortgroupPropertiesData) {

      // Created before the null check so that a null input still yields an empty properties object
      // rather than null.
      DvPortgroupProperties dvPortgroupProperties = new DvPortgroupProperties();

      if (dvPortgroupPropertiesData == null) {
         return dvPortgroupProperties;
      }

      // A missing uplink flag counts as non-uplink, and a missing NIOC version counts as 0.
      // Version 0 selects neither resource pool branch below.
      boolean isUplink = dvPortgroupPropertiesData.isUplink != null ? dvPortgroupPropertiesData.isUplink
            : false;
      int niocVersion = dvPortgroupPropertiesData.niocVersion == null ? 0
            : dvPortgroupPropertiesData.niocVersion;

      dvPortgroupProperties.name = MixedUtil
            .unescapeVimEntityNameSpecialChars(dvPortgroupPropertiesData.name);
      dvPortgroupProperties.description = dvPortgroupPropertiesData.description;
      dvPortgroupProperties.portBinding = dvPortgroupPropertiesData.type;

      // Static binding means the type string equals the name of the earlyBinding constant. A null
      // type counts as not static.
      boolean isPortBindingStatic = dvPortgroupPropertiesData.type != null &&
            dvPortgroupPropertiesData.type.equals(DistributedVirtualPortgroup.PortgroupType.earlyBinding
                  .name());

      // portAllocation is copied only for static, non-uplink groups. In every other case it keeps
      // the value the new object was given.
      boolean isAutoExpandAvailable = isPortBindingStatic && !isUplink;
      if (isAutoExpandAvailable) {
         dvPortgroupProperties.portAllocation = dvPortgroupPropertiesData.autoExpand;
      }

      dvPortgroupProperties.numberOfPorts = dvPortgroupPropertiesData.numPorts;

      // NIOC 3 resolves a VM vnic pool name, while NIOC 2 resolves a network resource pool name,
      // and only when a policy is present. Any other version, or an uplink group, leaves the name
      // unset. Example: niocVersion 3 with pool key "-1" yields the default-pool text.
      boolean isVmVnicResourcePoolAvailable = !isUplink && niocVersion == 3;
      boolean isNetIormAvailable = !isUplink && niocVersion == 2;
      if (isVmVnicResourcePoolAvailable) {
         dvPortgroupProperties.vmVnicResourcePoolName =
               getVmVnicNetworkResourcePoolNameForNiocV3(
                     dvPortgroupPropertiesData.vmVnicNetworkResourcePoolKey,
                     dvPortgroupPropertiesData.vmVnicNetworkResourcePool);
      } else if (isNetIormAvailable && dvPortgroupPropertiesData.policy != null) {
         dvPortgroupProperties.vmVnicResourcePoolName =
               getVmVnicNetworkResourcePoolNameForNiocV2(
                     dvPortgroupPropertiesData.networkResourcePoolKey,
                     dvPortgroupPropertiesData.networkResourcePool);
      }

      // Runs last and writes advanced policy fields into the same result object, using the same
      // uplink flag and normalised NIOC version computed above.
      DvPortgroupPolicyParser.setAdvancedPortPolicies(
            dvPortgroupPropertiesData.policy,
            isUplink,
            dvPortgroupPropertiesData.dvsCapability,
            niocVersion,
            dvPortgroupProperties);

      return dvPortgroupProperties;
   }

   /**
    * Gets port policy for groups policies.
    */
   public static HostNetworkDetailsData.PortPolicy getPortPolicy(DvPortgroupData dvPortGroupData) {
      // Returns null when the data or its default port config is missing.
      if (dvPortGroupData != null && dvPortGroupData.defaultPortConfig != null) {
         HostNetworkDetailsData.PortPolicy resultPortPolicy = new HostNetworkDetailsData.PortPolicy();

         // Uplink port groups get null traffic shaping. Security and teaming below follow the same
         // pattern.
         resultPortPolicy.inTrafficShaping = dvPortGroupData.isUplink ? null
               : getTrafficShaping(dvPortGroupData.defaultPortConfig.inShapingPolicy);
         resultPortPolicy.outTrafficShaping = dvPortGroupData.isUplink ? null
               : getTrafficShaping(dvPortGroupData.defaultPortConfig.outShapingPolicy);
         // blocked stays null when the policy is absent, rather than defaulting to false.
         resultPortPolicy.blocked = getBooleanPolicyValue(dvPortGroupData.defaultPortConfig.blocked);

         // VMware-specific settings are read only from a VmwarePortConfigPolicy. For any other
         // config type, security, vlan, monitoring, teaming and LACP keep their defaults.
         if (dvPortGroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {
            VmwarePortConfigPolicy vmwarePortConfig = (VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig;

            resultPortPolicy.security = dvPortGroupData.isUplink ? null
                  : getSecurityPolicy(vmwarePortConfig);
            resultPortPolicy.vlan = getVlan(vmwarePortConfig, dvPortGroupData.dvsPolicyData);
            resultPortPolicy.monitoring = getBooleanPolicyValue(vmwarePortConfig.ipfixEnabled);

            // Without switch policy data, both name arrays are null and the teaming result lists
            // no unused adapters.
            String uplinkNames[] = dvPortGroupData.dvsPolicyData != null ? dvPortGroupData.dvsPolicyData.uplinkNames : null;
            String lagNames[] = dvPortGroupData.dvsPolicyData != null ?
                  getLagNames(dvPortGroupData.dvsPolicyData.lags) : null;

            resultPortPolicy.teamingAndFailover = dvPortGroupData.isUplink ? null
                  : getTeamingAndFailover(vmwarePortConfig.uplinkTeamingPolicy, uplinkNames, lagNames);

            LacpFeatureCapability lacpFeatureCapability = dvPortGroupData.dvsPolicyData != null ?
                  dvPortGroupData.dvsPolicyData.lacpCapability : null;

            // Basic LACP holds only for an uplink group on a switch that reports LACP support with
            // lacpVersion "singleLag". A non-null capability implies dvsPolicyData is non-null, so
            // reading lacpVersion after it cannot hit a null dvsPolicyData.
            resultPortPolicy.basicLacpAvailable = dvPortGroupData.isUplink
                  && lacpFeatureCapability != null
                  && lacpFeatureCapability.lacpSupported
                  && "singleLag".equals(dvPortGroupData.dvsPolicyData.lacpVersion);

            if (resultPortPolicy.basicLacpAvailable) {

               // The lacp object is created only when basic LACP is available. Its mode and enable
               // come from the default config's lacpPolicy.
               resultPortPolicy.lacp = new PortPolicy.Lacp();
               resultPortPolicy.lacp.mode = ((VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig).lacpPolicy.mode.getValue();
               resultPortPolicy.lacp.enable = ((VmwarePortConfigPolicy) dvPortGroupData.defaultPortConfig).lacpPolicy.enable.getValue();
            }
         }

         return resultPortPolicy;
      }

      return null;
   }

   /**
    * Applies the same mapping as the port group overload, but reads portSetting instead of
    * defaultPortConfig. It does not compute basicLacpAvailable or lacp.
    */
   public static HostNetworkDetailsData.PortPolicy getPortPolicy(DvsPortPoliciesData dvPortGroupData) {
      if (dvPortGroupData != null && dvPortGroupData.portSetting != null) {
         HostNetworkDetailsData.PortPolicy resultPortPolicy = new HostNetworkDetailsData.PortPolicy();

         resultPortPolicy.inTrafficShaping = dvPortGroupData.isUplink ? null
               : getTrafficShaping(dvPortGroupData.portSetting.inShapingPolicy);
         resultPortPolicy.outTrafficShaping = dvPortGroupData.isUplink ? null
               : getTrafficShaping(dvPortGroupData.portSetting.outShapingPolicy);
         resultPortPolicy.blocked = getBooleanPolicyValue(dvPortGroupData.portSetting.blocked);

         if (dvPortGroupData.portSetting instanceof VmwarePortConfigPolicy) {
            VmwarePortConfigPolicy vmwarePortConfig = (VmwarePortConfigPolicy) dvPortGroupData.portSetting;

            resultPortPolicy.security = dvPortGroupData.isUplink ? null
               : getSecurityPolicy(vmwarePortConfig);
            resultPortPolicy.vlan = getVlan(vmwarePortConfig, dvPortGroupData.dvsPolicyData);
            resultPortPolicy.monitoring = getBooleanPolicyValue(vmwarePortConfig.ipfixEnabled);

            resultPortPolicy.teamingAndFailover = dvPortGroupData.isUplink ? null
                  : getTeamingAndFailover(vmwarePortConfig.uplinkTeamingPolicy,
                        dvPortGroupData.dvsPolicyData != null ? dvPortGroupData.dvsPolicyData.uplinkNames : null,
                        dvPortGroupData.dvsPolicyData != null ? getLagNames(dvPortGroupData.dvsPolicyData.lags) : null);
         }

         return resultPortPolicy;
      }

      return null;
   }

   /**
    * Returns null when there is no teaming policy. Otherwise it maps the policy flags, adapter
    * order and unused adapters into a TeamingAndFailover.
    */
   private static TeamingAndFailover getTeamingAndFailover(
         UplinkPortTeamingPolicy uplinkTeamingPolicy, String uplinkNames[], String lagNames[]) {
      TeamingAndFailover teamingAndFailover = null;

      if (uplinkTeamingPolicy != null) {
         teamingAndFailover = new TeamingAndFailover();
         teamingAndFailover.notifySwitches = getBooleanPolicyValue(uplinkTeamingPolicy.notifySwitches, false);
         // failback is the inverse of rollingOrder, and a missing rollingOrder counts as true.
         // Example: rollingOrder false gives failback true, and no rollingOrder gives failback
         // false.
         teamingAndFailover.failback = !getBooleanPolicyValue(uplinkTeamingPolicy.rollingOrder, true);

         // Without failure criteria, failureDetection keeps its initial value. With criteria but
         // no beacon setting, it is false.
         if (uplinkTeamingPolicy.failureCriteria != null) {
            teamingAndFailover.failureDetection = getBooleanPolicyValue(uplinkTeamingPolicy.failureCriteria.checkBeacon, false);
         }
         // loadBalancing holds the raw policy string, or null when no policy is set.
         teamingAndFailover.loadBalancing = uplinkTeamingPolicy.policy != null ? uplinkTeamingPolicy.policy.value : null;

         if (uplinkTeamingPolicy.uplinkPortOrder != null) {
            if (uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort != null) {
               teamingAndFailover.activeAdapters = Arrays.asList(uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort);
            }

            if (uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort != null) {
               teamingAndFailover.standByAdapters = Arrays.asList(uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort);
            }
         }

         // The arrays are wrapped as lists so the unused-name helper can treat uplinks and lags
         // alike.
         List<String> uplinkNamesList = uplinkNames == null ? null : Arrays.asList(uplinkNames);
         List<String> lagNamesList = lagNames == null ? null : Arrays.asList(lagNames);

         // Unused adapters are computed last because they depend on the active and standby lists
         // set above.
         teamingAndFailover.unusedAdapters = getUnusedUplinkNames(
               teamingAndFailover.activeAdapters, teamingAndFailover.standByAdapters,
               uplinkNamesList, lagNamesList);
      }

      return teamingAndFailover;
   }

   /**
    * @return the uplink and lag names (uplinks first, then lags) that are
    *         neither active nor standby
    */
   private static List<String> getUnusedUplinkNames(
         List<String> activeAdapters,
         List<String> standByAdapters,
         List<String> uplinkNames,
         List<String> lagNames) {

      // Always returns a list, which is empty when both name lists are null.
      List<String> unusedUplinks = new ArrayList<String>();
      List<String> allUplinkNames = new ArrayList<String>();
      if (uplinkNames != null) {
         allUplinkNames.addAll(uplinkNames);
      }

      if (lagNames != null) {
         allUplinkNames.addAll(lagNames);
      }

      // Input order is kept, and duplicates are kept as well. Example: uplinks [u1,u2,u3], lags
      // [lag1], active [u1], standby [lag1] gives [u2,u3].
      for (String uplink : allUplinkNames) {
         if ((activeAdapters == null || !activeAdapters.contains(uplink))
               && (standByAdapters == null || !standByAdapters.contains(uplink))) {
            unusedUplinks.add(uplink);
         }
      }

      return unusedUplinks;
   }

   /**
    * Maps a private VLAN port type string to its display text. A null or unrecognised type yields
    * an empty string and a logged warning.
    */
   public static String getPvlanTypeText(String pvlanType) {
      String pvlanTypeText = "";
      if (PvlanPortType.promiscuous.toString().equals(pvlanType)) {
         pvlanTypeText = NetworkStringUtil.getString("dvpg.policy.vlan.private.type.promiscuous");
      } else if (PvlanPortType.isolated.toString().equals(pvlanType)) {
         pvlanTypeText = NetworkStringUtil.getString("dvpg.policy.vlan.private.type.isolated");
      } else if (PvlanPortType.community.toString().equals(pvlanType)) {
         pvlanTypeText = NetworkStringUtil.getString("dvpg.policy.vlan.private.type.community");
      } else {
         // unknown value
         _logger.warn("Unsupported private VLAN type: " + pvlanType);
      }

      return pvlanTypeText;
   }

   public static String getVmVnicNetworkResourcePoolNameForNiocV2(String key,
         NetworkResourcePool[] poolsArray) {
      // A null key or "-1" means no pool is assigned, so the "none" text is returned.
      if (key == null || key.equals("-1")) {
         return NetworkStringUtil.getString("dvpg.policy.iorm.pool.none");
      }

      // Returns the name of the first non-null pool whose key matches, skipping pools without a
      // key or name. It returns null when nothing matches.
      if (poolsArray != null) {
         for (NetworkResourcePool pool : poolsArray) {
            if (pool != null && pool.key != null && pool.name != null && pool.key.equals(key)) {
               return pool.name;
            }
         }
      }

      return null;
   }

   private static TrafficShaping getTrafficShaping(
         DistributedVirtualPort.TrafficShapingPolicy shapingPolicy) {
      TrafficShaping trafficShaping = null;

      if (shapingPolicy != null) {
         trafficShaping = new TrafficShaping();
         // Shaping counts as disabled when the enabled policy or its value is missing. The
         // summaries below are filled only when it is enabled.
         trafficShaping.enabled = shapingPolicy.enabled != null && shapingPolicy.enabled.value != null ? shapingPolicy.enabled.value
               : false;
         if (trafficShaping.enabled) {
            // A missing average or peak bandwidth falls back to 100000 × FormatUtil.KBPS, and a
            // missing burst size falls back to 102400 × FormatUtil.KBPS. The results are then
            // formatted by FormatUtil.
            trafficShaping.averageBandwidthSummary = FormatUtil.getBitRateFormatted(getLongValue(shapingPolicy.averageBandwidth,
                  100000L * FormatUtil.KBPS), 0, FormatUtil.BPS, FormatUtil.KBPS, true);
            trafficShaping.burstSizeSummary = FormatUtil.getDataSizeFormatted(getLongValue(shapingPolicy.burstSize, 102400L * FormatUtil.KBPS), 0, 1L, 1024L, true);
            trafficShaping.peakBandwidthSummary = FormatUtil.getBitRateFormatted(getLongValue(shapingPolicy.peakBandwidth,
                  100000L * FormatUtil.KBPS), 0, FormatUtil.BPS, FormatUtil.KBPS, true);
         }
      }

      return trafficShaping;
   }

   private static Security getSecurityPolicy(VmwarePortConfigPolicy vmwarePortConfig) {
      Security security = null;
      if (vmwarePortConfig != null && vmwarePortConfig.securityPolicy != null) {
         security = new Security();
         // Each security flag is false when its policy or value is missing, so the UI always gets
         // a definite boolean.
         security.allowPromiscuous = vmwarePortConfig.securityPolicy.allowPromiscuous != null &&
               vmwarePortConfig.securityPolicy.allowPromiscuous.value != null ?
               vmwarePortConfig.securityPolicy.allowPromiscuous.value : false;
         security.forgedTransmits = vmwarePortConfig.securityPolicy.forgedTransmits != null &&
               vmwarePortConfig.securityPolicy.forgedTransmits.value != null ?
               vmwarePortConfig.securityPolicy.forgedTransmits.value : false;
         security.macChanges = vmwarePortConfig.securityPolicy.macChanges != null &&
               vmwarePortConfig.securityPolicy.macChanges.value != null ?
               vmwarePortConfig.securityPolicy.macChanges.value : false;
      }
      return security;
   }

   private static Vlan getVlan(
         VmwarePortConfigPolicy vmwarePortConfig,
         DvsPolicyData dvsPolicyData) {

      // A Vlan is always returned. If the spec is none of the three handled kinds, its type stays
      // unset.
      Vlan vlan = new Vlan();
      if (vmwarePortConfig.vlan instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vmwarePortConfig.vlan;
         // A VLAN id of 0 is shown as type "none" with no value. Any other id becomes type "vlan"
         // with the id as text.
         if (vlanIdSpec.vlanId == 0) {
            vlan.type = "none";
         } else {
            vlan.type = "vlan";
            vlan.value = String.valueOf(vlanIdSpec.vlanId);
         }

      } else if (vmwarePortConfig.vlan instanceof TrunkVlanSpec) {
         vlan.type = "trunk";
         // Trunk ranges are rendered as a string by NumericRangeUtil.asString.
         vlan.value = NumericRangeUtil.asString(((TrunkVlanSpec) vmwarePortConfig.vlan).vlanId);
      } else if (vmwarePortConfig.vlan instanceof PvlanSpec) {
         // Without switch policy data, an empty map is searched, no entry is found, and the value
         // becomes the "na" text.
         PvlanMapEntry[] pvlanArray = dvsPolicyData != null ? dvsPolicyData.pvlanMapEntry : new PvlanMapEntry[] {};
         PvlanMapEntry pvlanMapEntry = findPvlanMapEntry(pvlanArray,
               ((PvlanSpec) vmwarePortConfig.vlan).pvlanId);

         vlan.type = "private";
         vlan.value = parsePvlanSpec(pvlanMapEntry);
      }

      return vlan;
   }

   private static String parsePvlanSpec(PvlanMapEntry pvlanMapEntry) {
      // An unmatched PVLAN gives the "na" text. Otherwise the display format is filled with the
      // type text, the primary id and the secondary id.
      return pvlanMapEntry == null ? NetworkStringUtil
            .getString("na") : NetworkStringUtil.getString(
            "dvpg.policy.vlan.displayFormat",
            getPvlanTypeText(pvlanMapEntry.pvlanType),
            Integer.toString(pvlanMapEntry.primaryVlanId),
            Integer.toString(pvlanMapEntry.secondaryVlanId));

   }

   private static PvlanMapEntry findPvlanMapEntry(PvlanMapEntry[] pvlanMapEntry,
         int pvlanId) {
      // Matches on the secondary VLAN id, because the spec's pvlanId is compared against it. It
      // returns the first match, or null if there is none.
      for (PvlanMapEntry entry : pvlanMapEntry) {
         if (entry.secondaryVlanId == pvlanId) {
            return entry;
         }
      }

      return null;
   }

   /**
    * A null lags array gives an empty array, so callers get no lag names instead of null.
    */
   private static String[] getLagNames(LacpGroupConfig lags[]) {
      if (lags == null) {
         return new String[] {};
      }

      String lagNames[] = new String[lags.length];
      for (int i = 0; i < lags.length; i++) {
         lagNames[i] = lags[i].name;
      }
      return lagNames;
   }

   /**
    * Returns null when the policy is absent, which keeps "unset" distinct from false.
    */
   private static Boolean getBooleanPolicyValue(BoolPolicy boolPolicy) {
      return boolPolicy != null ? boolPolicy.value : null;
   }

   /**
    * The default applies both when the policy is absent and when its value is null.
    */
   private static boolean getBooleanPolicyValue(BoolPolicy boolPolicy,
         boolean defaultValue) {
      Boolean policyValue = getBooleanPolicyValue(boolPolicy);
      return policyValue != null ? policyValue : defaultValue;
   }

   /**
    * The default is used when either the policy or its value is missing. The result is boxed
    * before it reaches FormatUtil.
    */
   private static Long getLongValue(LongPolicy valuePolicy, long defaultValue) {
      return valuePolicy != null && valuePolicy.value != null ?
            valuePolicy.value : defaultValue;
   }

   /**
    * Works like the NIOC 2 lookup, with two differences. A null or "-1" key gives the default-pool
    * text, and an unmatched key gives the "na" text instead of null.
    */
   private static String getVmVnicNetworkResourcePoolNameForNiocV3(String key,
         VmVnicNetworkResourcePool[] poolsArray) {
      if (key == null || key.equals("-1")) {
         return NetworkStringUtil.getString("dvpg.properties.vmVnicResPool.default");
      }

      if (poolsArray != null) {
         for (VmVnicNetworkResourcePool pool : poolsArray) {
            if (pool != null && pool.key != null && pool.name != null && pool.key.equals(key)) {
               return pool.name;
            }
         }
      }

      return NetworkStringUtil.getString("dvpg.properties.vmVnicResPool.na");
   }

}
