/*
 * Turns distributed port group settings into titled display sections, each a list of label and
 * value rows whose labels come from NetworkStringUtil message keys. The input is a port group
 * config spec, the current port group info, and the switch's default port config policy. Each
 * display method first checks the policy's inherited flag; when it is set, the values come from
 * the matching switch default instead of the port group's own policy. mergePolicies can be run
 * beforehand to fill gaps in a spec policy from the info policy, and getDisplayPolicyMap lists
 * only the override flags that differ between two policies. All methods are static and share no
 * mutable state.
 */
package com.vmware.vsphere.client.h5.network.dvs.imports.impl;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.NicTeamingPolicyMode;
import com.vmware.vim.binding.vim.InheritablePolicy;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficShapingPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FailureCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.SecurityPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkLacpPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VMwarePortgroupPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.dvs.api.spec.DvpgRestoreSectionRepresentationSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvpgRestoreSettingRepresentationSpec;
import com.vmware.vsphere.client.h5.network.dvs.imports.DvpgRestoreFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.imports.DvpgRestoreVlanPolicyModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stateless helper whose public methods each build one section, so a caller can assemble any
 * subset of sections in any order.
 */
public class DvpgRestoreParser {
   /**
    * Agent name of the default traffic filter ruleset
    */
   public static final String GENERIC_TRAFFIC_FILTER_RULESET_AGENT = "dvfilter-generic-vmware";
   
   // NOTE if more field have to be retrieved please implement transformation and
   // dependencies from ConfigSpec and ConfigInfo
   public static DvpgRestoreSectionRepresentationSpec getBaseLabels(ConfigSpec spec,
         ConfigInfo info, VmwarePortConfigPolicy dvsConfig) {
      // Builds the general settings section from the spec, falling back to info where the spec
      // leaves a value unset. Each row is added only when the spec carries that setting, so a spec
      // that sets nothing yields a section holding just the name row.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.settings");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      // The name row is always present: a spec without a name shows the name currently held in
      // info.
      if (spec.name == null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.name"), info.name));
      } else {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.name"), spec.name));
      }
      if(spec.description != null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.desc"), spec.description));
      }
      // The effective port group type is the spec's type if set, otherwise the type already held
      // in info, so a spec that changes only numPorts is still judged against the existing type.
      if(spec.numPorts != null) {
         // port count is not shown for ephemeral port groups
         String pgType;
         if (spec.type != null) {
            pgType = spec.type;
         } else {
            pgType = info.type;
         }
         // Ephemeral groups get no port count row even when numPorts is set; for example numPorts
         // 8 with type ephemeral adds nothing.
         if (!PortgroupType.ephemeral.name().equals(pgType)) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
                  NetworkStringUtil.getString("dvpg.restore.summary.portsCount"), Integer
                        .toString(spec.numPorts.intValue())));
         }
      }
      // The binding row is keyed on spec.type alone, not on the info fallback used above.
      if(spec.type != null) {
         String key = NetworkStringUtil.getString("dvpg.restore.summary.portBinding");
         String value = null;
         // These checks are independent ifs. A type string matching none of the three
         // PortgroupType names leaves value null, and the row is still added with a null value.
         if (PortgroupType.earlyBinding.name().equals(spec.type)) {
            value = NetworkStringUtil.getString("dvpg.restore.summary.portBinding.early");
         }
         if (PortgroupType.ephemeral.name().equals(spec.type)) {
            value = NetworkStringUtil.getString("dvpg.restore.summary.portBinding.eph");
         }
         if (PortgroupType.lateBinding.name().equals(spec.type)) {
            value = NetworkStringUtil.getString("dvpg.restore.summary.portBinding.late");
         }
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(key, value));
      }
      // Port allocation is shown only when the effective type (spec first, then info) is
      // earlyBinding; any other type drops the autoExpand row.
      if(spec.autoExpand != null) {
         String pgType;
         if (spec.type != null) {
            pgType = spec.type;
         } else {
            pgType = info.type;
         }
         if (PortgroupType.earlyBinding.name().equals(pgType)) {
            String allocKey = NetworkStringUtil.getString("dvpg.restore.summary.portAllocationc");
            String allocValue;
            if (spec.autoExpand.booleanValue()) {
               allocValue = NetworkStringUtil.getString("dvpg.pgAlloc.autoExpand.true");
            } else {
               allocValue = NetworkStringUtil.getString("dvpg.pgAlloc.autoExpand.false");
            }
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(allocKey, allocValue));
         }
      }
      // Reports the spec policy's reset-at-disconnect flag as the localized true/false text from
      // getState.
      if (spec.policy != null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.restore.summary.policy.reset"), getState(spec.policy.portConfigResetAtDisconnect)));
      }
      if (spec.defaultPortConfig != null) {
         // formatNrpPolicy may resolve to the switch's key when this one is inherited, and returns
         // null when no value is found, in which case no resource pool row is added.
         if ((spec.defaultPortConfig.networkResourcePoolKey != null)) {
            String resourcePoolValue = formatNrpPolicy(spec.defaultPortConfig.networkResourcePoolKey, dvsConfig);
            if (resourcePoolValue != null){
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.nrp.value"), formatNrpPolicy(spec.defaultPortConfig.networkResourcePoolKey, dvsConfig)));              
            }
         }            
      }
      
      return result;
   }
   
   public static DvpgRestoreSectionRepresentationSpec getSecurityPolicyLabels(SecurityPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Shows promiscuous mode, MAC address changes and forged transmits as accept or reject text.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.security");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      
      // The switch's values are used only when the policy is inherited and the switch actually
      // carries a security policy; in every other case, including an inherited policy with no
      // switch config, the port group's own fields are shown.
      boolean isInherited = isPolicyInherited(policy);
      // use dvs policy if "used default" enabled
      if (isInherited && dvsConfig != null && dvsConfig.securityPolicy != null) { 
         SecurityPolicy dvsPolicy = dvsConfig.securityPolicy;
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.security.promiscuousMode"), securityPolicyText(dvsPolicy.allowPromiscuous.value.booleanValue())));
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.security.macAddressChanges"), securityPolicyText(dvsPolicy.macChanges.value.booleanValue())));
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.security.forgedTransmits"), securityPolicyText(dvsPolicy.forgedTransmits.value.booleanValue())));
      } else {
         // In the port group's own branch each of the three rows appears only if both the
         // BoolPolicy and its value are set, so a partially filled policy gives a shorter list.
         if ((policy.allowPromiscuous != null) && (policy.allowPromiscuous.value != null)) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.policy.security.promiscuousMode"),
                  securityPolicyText(policy.allowPromiscuous.value.booleanValue())));
         }
         if ((policy.macChanges != null) && (policy.macChanges.value != null)) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.policy.security.macAddressChanges"),
                  securityPolicyText(policy.macChanges.value.booleanValue())));
         }
         if ((policy.forgedTransmits != null) && (policy.forgedTransmits.value != null)) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.policy.security.forgedTransmits"),
                  securityPolicyText(policy.forgedTransmits.value.booleanValue())));
         }
      }
      return result;
   }
   
   public static DvpgRestoreSectionRepresentationSpec displayShapingPolicy(boolean ingress, TrafficShapingPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Shared by ingress and egress shaping; the flag selects the section title here and, when
      // inherited, which of the switch's two shaping policies is read.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      if(ingress) {
         result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.shaping.in"); 
      } else {
         result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.shaping.out");
      }
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      // An inherited policy with a null switch config falls to the else branch and shows the port
      // group's own fields instead.
      boolean isInherited = isPolicyInherited(policy);
      // if "use default" is enabled - then print from dvs policy, which is source of information for port policy
      if (isInherited && dvsConfig != null) {
         // The ingress flag chooses between the switch's in and out shaping policies.
         final TrafficShapingPolicy dvsPolicy = ingress ? dvsConfig.inShapingPolicy : dvsConfig.outShapingPolicy;
         
         // If the switch lacks the chosen policy, the section stays empty.
         if (dvsPolicy != null) {
            // Shaping counts as enabled only when enabled, its value, and that value's boolean are
            // all true; null anywhere in the chain means disabled.
            if ((dvsPolicy.enabled != null) && (dvsPolicy.enabled.value != null) && (dvsPolicy.enabled.value
                  .booleanValue())) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.average"), getFormattedShapingBandwidth(
                     dvsPolicy.averageBandwidth.value)));
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.peak"), getFormattedShapingBandwidth(
                     dvsPolicy.peakBandwidth.value)));
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.burst"), getFormattedBurstSize(
                     dvsPolicy.burstSize.value)));
            } else {
               // A disabled or unset switch policy yields a single status row saying shaping is
               // disabled.
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.status"), NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.disabled")));
            }
         }
      } else {
         // For the port group's own policy, enabled shaping lists average, peak and burst rows
         // only for the values present; burst uses the data-size formatter, the two bandwidths the
         // bit-rate formatter.
         if ((policy.enabled != null) && (policy.enabled.value != null) && (policy.enabled.value.booleanValue())) {
            if((policy.averageBandwidth != null) && (policy.averageBandwidth.value != null)) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.average"),
                     getFormattedShapingBandwidth(policy.averageBandwidth.value)));
            }
            if ((policy.peakBandwidth != null) && (policy.peakBandwidth.value != null)) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.peak"), getFormattedShapingBandwidth(
                     policy.peakBandwidth.value)));
            }
            if ((policy.burstSize != null) && (policy.burstSize.value != null)) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.port.shaping.burst"),
                     getFormattedBurstSize(policy.burstSize.value)));
            }
         } else {
            // Any shaping that is not explicitly enabled collapses to one status row, the same as
            // the inherited branch.
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.port.status"), NetworkStringUtil
                  .getString("dvpg.restore.summary.port.shaping.disabled")));
         }
      }
      return result;
   }
   
   public static DvpgRestoreSectionRepresentationSpec displayVlanPolicy(VlanSpec policy,
         VmwarePortConfigPolicy dvsConfig, PvlanMapEntry[] pvlanMapEntries) {
      // Builds the VLAN section through DvpgRestoreVlanPolicyModel, which is loaded with the
      // effective VLAN policy plus the private VLAN map entries.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.vlan");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      DvpgRestoreVlanPolicyModel vlanData = new DvpgRestoreVlanPolicyModel();
      // check if this policy is inherited from default dvs policy
      boolean isInherited = isPolicyInherited(policy);
      // Inherited means the switch's VLAN spec is loaded into the model, or null when no switch
      // config was passed.
      if (isInherited) {
         vlanData.setPolicy((dvsConfig != null) ? dvsConfig.vlan : null, pvlanMapEntries);
      } else {
         vlanData.setPolicy(policy, pvlanMapEntries);
      }
      // The kind of row is picked by the type of the port group's own policy object, even when its
      // values come from the switch's VLAN spec above.
      if (policy instanceof PvlanSpec) {
         PvlanMapEntry pvlanMapEntry = vlanData.getPrivateVlanEntry();
         // When the model finds no matching private VLAN entry, the row still appears with the
         // localized "none" text instead of being dropped.
         if (pvlanMapEntry != null) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.port.vlan.private"), privateVlanText(pvlanMapEntry)));
         } else {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.port.vlan.private"), NetworkStringUtil
                  .getString("dvpg.restore.summary.port.vlan.private.none")));
         }
      }
      // Trunk specs show the model's ID range text and plain VLAN ID specs show a single ID; these
      // are separate ifs, so a policy matching none of the three types yields an empty section.
      if (policy instanceof TrunkVlanSpec) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.restore.summary.port.vlan.trunk"),
               vlanData.getVlanIdRanges()));
      }
      if (policy instanceof VlanIdSpec) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.restore.summary.port.vlan.vlanid"),
               vlanData.getVlanId()));
      }
      return result;
   }

   public static String privateVlanTypeText(String type) {
      // Maps a PvlanPortType constant name to its localized text; a string that is not one of the
      // enum's names raises IllegalArgumentException, which is caught here.
      try {
         switch (PvlanPortType.valueOf(type)) {
         case promiscuous:
            return NetworkStringUtil.getString("dvpg.policy.vlan.private.type.promiscuous");
         case isolated:
            return NetworkStringUtil.getString("dvpg.policy.vlan.private.type.isolated");
         case community:
            return NetworkStringUtil.getString("dvpg.policy.vlan.private.type.community");
         }
      } catch (IllegalArgumentException e) {
         // fall through
      }
      // Reached for unknown type names, and by the compiler's path after the switch, so callers
      // get an empty string instead of an exception.
      return "";
   }

   public static DvpgRestoreSectionRepresentationSpec displayUplinkTeamingPolicy(UplinkPortTeamingPolicy policy,
         VmwarePortConfigPolicy dvsConfig, List<String> dvsUplinks, List<String> dvsLags) {
      // Builds the teaming and failover section, using DvpgRestoreFailoverPolicyModel to resolve
      // the policy against the switch's uplink and LAG names.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.uplink");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      DvpgRestoreFailoverPolicyModel uplinkData = new DvpgRestoreFailoverPolicyModel();
      boolean isInherited = isPolicyInherited(policy);
      // An inherited policy loads the switch's teaming policy, or null when there is no switch
      // config; otherwise the port group's own policy is loaded.
      if (isInherited) {
         uplinkData.setPolicy((dvsConfig != null) ? dvsConfig.uplinkTeamingPolicy : null, dvsUplinks, dvsLags);
      } else {
         uplinkData.setPolicy(policy, dvsUplinks, dvsLags);
      }

      // These four rows are always added. loadBalancingText returns null for an unrecognized mode,
      // so that row can carry a null value.
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.policy.failover.lb.label"), loadBalancingText(uplinkData.getLoadBalancing())));
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.policy.failover.detection.label"), failureDetectionText(uplinkData.getBeaconProbing())));
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.policy.failover.notify.label"), notifySwitchesText(uplinkData.getNotifySwitches())));
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.policy.failover.failback.label"), failbackText(uplinkData.getFailback())));
      // Each failover order row appears only when the model returns a non-null sequence for it.
      if (uplinkData.getActiveUplinksSequence() != null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.failover.order.active.label"), uplinkData.getActiveUplinksSequence()));
      }
      if (uplinkData.getStandbyUplinksSequence() != null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.failover.order.standby.label"), uplinkData.getStandbyUplinksSequence()));
      }
      if (uplinkData.getUnusedUplinksSequence() != null) {
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.policy.failover.order.unused.label"), uplinkData.getUnusedUplinksSequence()));
      }
      return result;
   }
   
   public static DvpgRestoreSectionRepresentationSpec displayIpfixPolicy(BoolPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Shows whether IPFIX monitoring is on for the port group.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.ipfixEnabled");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      // The same rule as the other BoolPolicy sections: inherited uses the switch's ipfixEnabled,
      // or null without a switch config.
      BoolPolicy ipFixPolicy = isPolicyInherited(policy) ? (dvsConfig != null ? dvsConfig.ipfixEnabled : null) : policy;
      // If neither source has a value, the section is returned with a title and no rows; the
      // Boolean is unboxed only after the null check.
      if ((ipFixPolicy != null) && (ipFixPolicy.value != null)) {
         String ipFixPolicyValue = ipFixPolicy.value ? NetworkStringUtil
               .getString("dvpg.restore.summary.port.ipfixEnabled.true") : NetworkStringUtil
               .getString("dvpg.restore.summary.port.ipfixEnabled.false");
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
               .getString("dvpg.restore.summary.port.status"), ipFixPolicyValue));
      }
      return result;
   }

   public static DvpgRestoreSectionRepresentationSpec displayFilterPolicy(FilterPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Lists how many filter configs the effective filter policy holds and the agent names among
      // them.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.filter");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();

      FilterPolicy filterPolicy = isPolicyInherited(policy) ? (dvsConfig != null ? dvsConfig.filterPolicy : null) : policy;
      if (filterPolicy != null) {
         // ArrayUtils.isEmpty treats both a null and a zero-length array as empty, so the count
         // row is always present and reads 0 in those cases.
         int numFilters = ArrayUtils.isEmpty(filterPolicy.filterConfig) ? 0 : filterPolicy.filterConfig.length;
         result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.port.numberOfFilters"),
               Integer.toString(numFilters)));
         List<String> agentNames = new ArrayList<String>();
         if (filterPolicy.filterConfig != null) {
            for (FilterConfig filterConfig : filterPolicy.filterConfig) {
               // Null entries and blank agent names are counted above but skipped here. For
               // example, three configs where one is null and one has an empty name give a count
               // of 3 and a single agent name.
               if ((filterConfig == null) || (filterConfig.agentName == null)
                     || filterConfig.agentName.length() == 0) {
                  continue;
               }
               agentNames.add(filterConfig.agentName);
            }
         }
         if (!agentNames.isEmpty()) {
            // The list is copied into a String array for convertArrayToString; the isEmpty guard
            // above keeps that helper from seeing an empty array.
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
                  NetworkStringUtil.getString("dvpg.restore.summary.port.filterAgents"),
                  convertArrayToString(Arrays.copyOf(agentNames.toArray(), agentNames.size(), String[].class), ", ")));
         }
      }
      return result;
   }

   public static DvpgRestoreSectionRepresentationSpec displayTrafficFilterPolicy(FilterPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Summarizes traffic filtering from the single ruleset whose agent is
      // GENERIC_TRAFFIC_FILTER_RULESET_AGENT.
      DvpgRestoreSectionRepresentationSpec policyItem = new DvpgRestoreSectionRepresentationSpec();
      policyItem.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.trafficFiltering");
      policyItem.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();

      // Inherited resolves to the switch's filterPolicy, as in displayFilterPolicy; a null result
      // leaves the section without rows.
      FilterPolicy filterPolicy = isPolicyInherited(policy) ? (dvsConfig != null ? dvsConfig.filterPolicy : null) : policy;
      if (filterPolicy != null) {
         // Other filter agents are ignored; only the first config that is a TrafficFilterConfig
         // with the generic agent name counts.
         TrafficFilterConfig trafficFilterConfig = findGenericRuleset(filterPolicy.filterConfig);

         // Without a matching ruleset, the status reads disabled with 0 rules, and both rows are
         // still shown.
         boolean status = false;
         int numRules = 0;
         if (trafficFilterConfig != null && trafficFilterConfig.trafficRuleset != null) {
            status = trafficFilterConfig.trafficRuleset.enabled;
            numRules = ArrayUtils.isEmpty(trafficFilterConfig.trafficRuleset.rules) ? 0
                  : trafficFilterConfig.trafficRuleset.rules.length;
         }

         policyItem.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.port.trafficfiltering.status"),
               trafficFilterStatusText(status)));
         policyItem.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
               NetworkStringUtil.getString("dvpg.restore.summary.port.trafficfiltering.numRules"),
               Integer.toString(numRules)));
      }
      return policyItem;
   }

   public static DvpgRestoreSectionRepresentationSpec displayPortBlockingPolicy(BoolPolicy policy,
         VmwarePortConfigPolicy dvsConfig) {
      // Shows whether ports are blocked, always as exactly one row.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.misc");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      BoolPolicy blockPolicy = isPolicyInherited(policy) ? (dvsConfig != null ? dvsConfig.blocked : null) : policy;
      // A missing policy, a missing value or false all read as "off"; only an explicit true reads
      // as "on".
      String blockPolicyValue = (blockPolicy != null) && (blockPolicy.value != null) && (blockPolicy.value
            .booleanValue()) ? NetworkStringUtil.getString("dvpg.policy.misc.block.on") : NetworkStringUtil.getString("dvpg.policy.misc.block.off");
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.restore.summary.port.block"), blockPolicyValue));
      return result;
   }
   
   public static DvpgRestoreSectionRepresentationSpec displayTxUplinkPolicy() {
      // Takes no input and always returns the same single row with the fixed changed-value text.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.port.txUplink");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
            .getString("dvpg.restore.summary.port.value"), NetworkStringUtil
            .getString("dvpg.restore.summary.port.txUplink.changed")));
      return result;
   }

   /**
    * Method resolves policies from spec and info configuration.
    * If spec and info configuration both exist, any inside value missing
    * from spec is taken from info. If spec is not present then an empty
    * policy is returned. Otherwise data from spec is used.
    */
   public static VmwarePortConfigPolicy mergePolicies(VmwarePortConfigPolicy spec, VmwarePortConfigPolicy info) {
      // Starts with an empty policy that is returned only when spec is null; info alone never
      // contributes.
      VmwarePortConfigPolicy result = new VmwarePortConfigPolicy();
      if (spec != null) {
         // result is the spec object itself, not a copy, so the merged fields below are written
         // into the caller's spec and the same instance is returned.
         result = spec;
      }
      // Merging happens only when both policies exist; with spec alone, spec is returned as it is.
      if (spec != null && info != null) {
         result.securityPolicy = mergeSecurityPolicy(spec, info);
         result.inShapingPolicy = mergeShapingPolicy(spec.inShapingPolicy, info.inShapingPolicy);
         result.outShapingPolicy = mergeShapingPolicy(spec.outShapingPolicy, info.outShapingPolicy);
         result.uplinkTeamingPolicy = mergeUplinkTeamingPolicy(spec, info);
         // LACP is merged field by field, spec winning. For example, a spec enable of null with
         // info enable true gives true, while the inherited flag always comes from spec.
         result.lacpPolicy = new UplinkLacpPolicy();
         if (spec.lacpPolicy != null && info.lacpPolicy != null) {
            result.lacpPolicy.inherited = spec.lacpPolicy.inherited;
            result.lacpPolicy.enable = spec.lacpPolicy.enable == null ? info.lacpPolicy.enable : spec.lacpPolicy.enable;
            result.lacpPolicy.mode = spec.lacpPolicy.mode == null ? info.lacpPolicy.mode : spec.lacpPolicy.mode;
         } else {
            // If either side lacks an LACP policy, spec's own value is kept, which may be null.
            result.lacpPolicy = spec.lacpPolicy;
         }
      }
      // set rest of values
      if (spec != null) {
         // These four settings are taken from spec alone and are never filled from info.
         result.vlan = spec.vlan;
         result.ipfixEnabled = spec.ipfixEnabled;
         result.blocked = spec.blocked;
         result.networkResourcePoolKey = spec.networkResourcePoolKey;
      }
      return result;
   }

   public static DvpgRestoreSectionRepresentationSpec getDisplayPolicyMap(PortgroupPolicy policy,
         PortgroupPolicy comparedPolicy) {
      // Lists only the override-allowed flags whose values differ between policy and
      // comparedPolicy, each row showing policy's value. If either argument is null, the section
      // has no rows.
      DvpgRestoreSectionRepresentationSpec result = new DvpgRestoreSectionRepresentationSpec();
      result.sectionTitle = NetworkStringUtil.getString("dvpg.restore.summary.policy");
      result.sectionSettings = new ArrayList<DvpgRestoreSettingRepresentationSpec>();
      VMwarePortgroupPolicy vmwarePolicy = null;
      VMwarePortgroupPolicy vmwareComparedPolicy = null;
      // Primitive boolean flags are compared directly; a difference such as true against false
      // adds one row showing the true text.
      if ((policy != null) && (comparedPolicy != null)) { // compare dvs and dvpg policy
         if (policy.blockOverrideAllowed != comparedPolicy.blockOverrideAllowed) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.policy.block"), getState(policy.blockOverrideAllowed)));
         }
         if (policy.shapingOverrideAllowed != comparedPolicy.shapingOverrideAllowed) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.policy.shaping"), getState(policy.shapingOverrideAllowed)));
         }
         if (policy.vendorConfigOverrideAllowed != comparedPolicy.vendorConfigOverrideAllowed) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.policy.vendor"), getState(policy.vendorConfigOverrideAllowed)));
         }
         // The VLAN and uplink teaming flags exist only on VMwarePortgroupPolicy, so they are
         // compared only when both sides are that subtype. The casts are kept for the security and
         // IPFIX checks further down.
         if ((policy instanceof VMwarePortgroupPolicy) && (comparedPolicy instanceof VMwarePortgroupPolicy)) { // compare
            // only
            // if
            // vmware
            // policy
            // set
            vmwarePolicy = (VMwarePortgroupPolicy) policy;
            vmwareComparedPolicy = (VMwarePortgroupPolicy) comparedPolicy;
            if (vmwarePolicy.vlanOverrideAllowed != vmwareComparedPolicy.vlanOverrideAllowed) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.policy.vlan"), getState(vmwarePolicy.vlanOverrideAllowed)));               
            }
            if (vmwarePolicy.uplinkTeamingOverrideAllowed != vmwareComparedPolicy.uplinkTeamingOverrideAllowed) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                     .getString("dvpg.restore.summary.policy.uplink"), getState(vmwarePolicy.uplinkTeamingOverrideAllowed)));
            }
         }
         // Boolean flags that are nullable are compared only when both sides are set; a null on
         // either side means no row.
         if (((policy.networkResourcePoolOverrideAllowed != null)
               && (comparedPolicy.networkResourcePoolOverrideAllowed != null))
               && (policy.networkResourcePoolOverrideAllowed.booleanValue() != comparedPolicy.networkResourcePoolOverrideAllowed
                     .booleanValue())) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
                  NetworkStringUtil.getString("dvpg.restore.summary.policy.net"),
                  getState(policy.networkResourcePoolOverrideAllowed.booleanValue())));
         }
         // Non-null casts here mean both sides passed the subtype check above.
         if ((vmwarePolicy != null) && (vmwareComparedPolicy != null)) {
            if (vmwarePolicy.securityPolicyOverrideAllowed != vmwareComparedPolicy.securityPolicyOverrideAllowed) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
                     NetworkStringUtil.getString("dvpg.restore.summary.policy.security"),
                     getState(vmwarePolicy.securityPolicyOverrideAllowed)));               
            }
            if (((vmwarePolicy.ipfixOverrideAllowed != null) && (vmwareComparedPolicy.ipfixOverrideAllowed != null))
                  && (vmwarePolicy.ipfixOverrideAllowed.booleanValue() != vmwareComparedPolicy.ipfixOverrideAllowed
                        .booleanValue())) {
               result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(
                     NetworkStringUtil.getString("dvpg.restore.summary.policy.ipfix"),
                     getState(vmwarePolicy.ipfixOverrideAllowed.booleanValue())));
            }
         }
         // The live port moving flag is compared for every policy type.
         if (policy.livePortMovingAllowed != comparedPolicy.livePortMovingAllowed) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.policy.live"), getState(policy.livePortMovingAllowed)));
         }
         if (((policy.trafficFilterOverrideAllowed != null) && (comparedPolicy.trafficFilterOverrideAllowed != null))
               && (policy.trafficFilterOverrideAllowed.booleanValue() != comparedPolicy.trafficFilterOverrideAllowed
                     .booleanValue())) {
            result.sectionSettings.add(new DvpgRestoreSettingRepresentationSpec(NetworkStringUtil
                  .getString("dvpg.restore.summary.policy.trafficfiltering"),
                  getState(policy.trafficFilterOverrideAllowed.booleanValue())));
         }
      }

      return result;
   }

   private static SecurityPolicy mergeSecurityPolicy(VmwarePortConfigPolicy spec, VmwarePortConfigPolicy info) {
      // Same spec-over-info rule as the other merge helpers. For example, a spec macChanges of
      // null with info macChanges set keeps info's value, while the inherited flag always comes
      // from spec.
      SecurityPolicy securityPolicy = new SecurityPolicy();
      if (spec.securityPolicy != null && info.securityPolicy != null) {
         securityPolicy.inherited = spec.securityPolicy.inherited;
         securityPolicy.allowPromiscuous = spec.securityPolicy.allowPromiscuous == null ? info.securityPolicy.allowPromiscuous : spec.securityPolicy.allowPromiscuous;
         securityPolicy.forgedTransmits = spec.securityPolicy.forgedTransmits == null ? info.securityPolicy.forgedTransmits : spec.securityPolicy.forgedTransmits;
         securityPolicy.macChanges = spec.securityPolicy.macChanges == null ? info.securityPolicy.macChanges : spec.securityPolicy.macChanges;
      } else {
         // When either side lacks a security policy, spec's own is returned, possibly null, and
         // the new object above is discarded.
         securityPolicy = spec.securityPolicy;
      }
      return securityPolicy;
   }
   
   private static TrafficShapingPolicy mergeShapingPolicy(TrafficShapingPolicy specPolicy, TrafficShapingPolicy infoPolicy) {
      // Used for both ingress and egress shaping; each of the four values comes from spec when
      // set, otherwise from info.
      TrafficShapingPolicy outShapingPolicy = new TrafficShapingPolicy();
      if (specPolicy != null && infoPolicy != null) {
         outShapingPolicy.inherited = specPolicy.inherited;
         outShapingPolicy.enabled = specPolicy.enabled == null ? infoPolicy.enabled : specPolicy.enabled;
         outShapingPolicy.averageBandwidth = specPolicy.averageBandwidth == null ? infoPolicy.averageBandwidth : specPolicy.averageBandwidth;
         outShapingPolicy.peakBandwidth = specPolicy.peakBandwidth == null ? infoPolicy.peakBandwidth : specPolicy.peakBandwidth;
         outShapingPolicy.burstSize = specPolicy.burstSize == null ? infoPolicy.burstSize : specPolicy.burstSize;
      } else {
         // When either side is null, specPolicy is returned as it is, so a null spec stays null
         // even if info has a policy.
         outShapingPolicy = specPolicy;
      }
      return outShapingPolicy;
   }
   
   private static UplinkPortTeamingPolicy mergeUplinkTeamingPolicy(VmwarePortConfigPolicy spec, VmwarePortConfigPolicy info) {
      // Applies the spec-over-info rule at three levels: the teaming fields, the failure criteria
      // and the uplink port order.
      UplinkPortTeamingPolicy uplinkTeamingPolicy = new UplinkPortTeamingPolicy();
      if (spec.uplinkTeamingPolicy != null && info.uplinkTeamingPolicy != null) {
         uplinkTeamingPolicy.inherited = spec.uplinkTeamingPolicy.inherited;
         uplinkTeamingPolicy.policy = spec.uplinkTeamingPolicy.policy == null ? info.uplinkTeamingPolicy.policy : spec.uplinkTeamingPolicy.policy;
         uplinkTeamingPolicy.reversePolicy = spec.uplinkTeamingPolicy.reversePolicy == null ? info.uplinkTeamingPolicy.reversePolicy : spec.uplinkTeamingPolicy.reversePolicy;
         uplinkTeamingPolicy.notifySwitches = spec.uplinkTeamingPolicy.notifySwitches == null ? info.uplinkTeamingPolicy.notifySwitches : spec.uplinkTeamingPolicy.notifySwitches;
         uplinkTeamingPolicy.rollingOrder = spec.uplinkTeamingPolicy.rollingOrder == null ? info.uplinkTeamingPolicy.rollingOrder : spec.uplinkTeamingPolicy.rollingOrder;
         uplinkTeamingPolicy.failureCriteria = new FailureCriteria();
         // Failure criteria are merged one field at a time only when both sides have them;
         // otherwise spec's criteria object, possibly null, replaces the new one.
         if (spec.uplinkTeamingPolicy.failureCriteria != null && info.uplinkTeamingPolicy.failureCriteria != null) {
            uplinkTeamingPolicy.failureCriteria.checkSpeed = spec.uplinkTeamingPolicy.failureCriteria.checkSpeed == null ? info.uplinkTeamingPolicy.failureCriteria.checkSpeed : spec.uplinkTeamingPolicy.failureCriteria.checkSpeed;
            uplinkTeamingPolicy.failureCriteria.speed = spec.uplinkTeamingPolicy.failureCriteria.speed == null ? info.uplinkTeamingPolicy.failureCriteria.speed : spec.uplinkTeamingPolicy.failureCriteria.speed;
            uplinkTeamingPolicy.failureCriteria.checkDuplex = spec.uplinkTeamingPolicy.failureCriteria.checkDuplex == null ? info.uplinkTeamingPolicy.failureCriteria.checkDuplex : spec.uplinkTeamingPolicy.failureCriteria.checkDuplex;
            uplinkTeamingPolicy.failureCriteria.fullDuplex = spec.uplinkTeamingPolicy.failureCriteria.fullDuplex == null ? info.uplinkTeamingPolicy.failureCriteria.fullDuplex : spec.uplinkTeamingPolicy.failureCriteria.fullDuplex;
            uplinkTeamingPolicy.failureCriteria.checkErrorPercent = spec.uplinkTeamingPolicy.failureCriteria.checkErrorPercent == null ? info.uplinkTeamingPolicy.failureCriteria.checkErrorPercent : spec.uplinkTeamingPolicy.failureCriteria.checkErrorPercent;
            uplinkTeamingPolicy.failureCriteria.percentage = spec.uplinkTeamingPolicy.failureCriteria.percentage == null ? info.uplinkTeamingPolicy.failureCriteria.percentage : spec.uplinkTeamingPolicy.failureCriteria.percentage;
            uplinkTeamingPolicy.failureCriteria.checkBeacon = spec.uplinkTeamingPolicy.failureCriteria.checkBeacon == null ? info.uplinkTeamingPolicy.failureCriteria.checkBeacon : spec.uplinkTeamingPolicy.failureCriteria.checkBeacon;
         } else {
            uplinkTeamingPolicy.failureCriteria = spec.uplinkTeamingPolicy.failureCriteria;
         }
         // Only the active and standby lists are merged, as whole arrays: a non-null spec list
         // replaces info's list entirely.
         uplinkTeamingPolicy.uplinkPortOrder = new UplinkPortOrderPolicy();
         if (spec.uplinkTeamingPolicy.uplinkPortOrder != null && info.uplinkTeamingPolicy.uplinkPortOrder != null) {
            uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort = spec.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort == null ? info.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort : spec.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort;
            uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort = spec.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort == null ? info.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort : spec.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort;
         } else {
            uplinkTeamingPolicy.uplinkPortOrder = spec.uplinkTeamingPolicy.uplinkPortOrder;
         }
      } else {
         // When either side lacks a teaming policy, spec's is returned unchanged.
         uplinkTeamingPolicy = spec.uplinkTeamingPolicy;
      }
      return uplinkTeamingPolicy;
   }
   
   /**
    * Turns a flag into the shared localized true/false text used throughout the policy rows.
    */
   private static String getState(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.restore.summary.policy.true")
            : NetworkStringUtil.getString("dvpg.restore.summary.policy.false");
   }

   private static String formatNrpPolicy(StringPolicy policy, VmwarePortConfigPolicy dvsConfig) {
      // Resolves the network resource pool key, taking the switch's key when this one is
      // inherited. It returns null when no value can be found, and getBaseLabels relies on that
      // null to omit the row.
      StringPolicy nrpPolicy = isPolicyInherited(policy) ? (dvsConfig != null ? dvsConfig.networkResourcePoolKey : null) : policy;
      String value = null;
      if (nrpPolicy != null && nrpPolicy.value != null) {
         // The literal "-1" is shown as the localized "none" text; any other key, for example
         // "abc", is shown as it is.
         if (nrpPolicy.value.equals("-1")) {
            value = NetworkStringUtil.getString("dvpg.restore.summary.port.nrp.none");
         } else {
            value = nrpPolicy.value;
         }
      }
      return value;
   }

   /**
    * Maps true to accept and false to reject.
    */
   private static String securityPolicyText(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.policy.security.accept")
            : NetworkStringUtil.getString("dvpg.policy.security.reject");
   }

   private static String privateVlanText(PvlanMapEntry entry) {
      // Fills the display format message with the localized private VLAN type and the primary and
      // secondary VLAN IDs in that order.
      return NetworkStringUtil.getString("dvpg.policy.vlan.displayFormat", privateVlanTypeText(entry.pvlanType),
            Integer.toString(entry.primaryVlanId), Integer.toString(entry.secondaryVlanId));
   }

   private static String loadBalancingText(String value) {
      // Matches against the NicTeamingPolicyMode constant names; equals on the constant's name
      // means a null value simply falls through to the final branch.
      if (NicTeamingPolicyMode.failover_explicit.name().equals(value)) {
         return NetworkStringUtil.getString("dvpg.policy.failover.lb.failover_explicit");
      } else if (NicTeamingPolicyMode.loadbalance_ip.name().equals(value)) {
         return NetworkStringUtil.getString("dvpg.policy.failover.lb.loadbalance_ip");
      } else if (NicTeamingPolicyMode.loadbalance_loadbased.name().equals(value)) {
         return NetworkStringUtil.getString("dvpg.policy.failover.lb.loadbalance_loadbased");
      } else if (NicTeamingPolicyMode.loadbalance_srcid.name().equals(value)) {
         return NetworkStringUtil.getString("dvpg.policy.failover.lb.loadbalance_srcid");
      } else if (NicTeamingPolicyMode.loadbalance_srcmac.name().equals(value)) {
         return NetworkStringUtil.getString("dvpg.policy.failover.lb.loadbalance_srcmac");
      } else {
         // may be null in the case of "use default" checkbox in vCenter
         return null;
      }
   }

   /**
    * True selects beacon probing and false selects link status.
    */
   private static String failureDetectionText(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.policy.failover.detection.beaconProbing")
            : NetworkStringUtil.getString("dvpg.policy.failover.detection.linkStatus");
   }

   /**
    * Maps the failback flag to its on or off text.
    */
   private static String failbackText(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.policy.failover.failback.on")
            : NetworkStringUtil.getString("dvpg.policy.failover.failback.off");
   }

   /**
    * Maps the notify-switches flag to its on or off text.
    */
   private static String notifySwitchesText(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.policy.failover.notify.on")
            : NetworkStringUtil.getString("dvpg.policy.failover.notify.off");
   }

   /**
    * Return true of this policy is inherited from default dvs policy
    */
   private static boolean isPolicyInherited(InheritablePolicy policy) {
      // A null policy counts as not inherited, so callers that pass null resolve to their own null
      // argument instead of the switch default.
      return policy != null && policy.inherited;
   }

   private static String getFormattedShapingBandwidth(Long value) {
      // Differs from getFormattedBurstSize only in calling FormatUtil's bit-rate formatter with
      // 1000 where that method calls the data-size formatter with 1024.
      return FormatUtil.getBitRateFormatted(value, 0,
            1L,
            1000L,
            true);
   }

   private static String getFormattedBurstSize(Long value) {
      // Burst size goes through the data-size formatter, unlike the bit-rate formatter used for
      // the two bandwidth values.
      return FormatUtil.getDataSizeFormatted(value, 0,
            1L,
            1024L,
            true);
   }

   /**
    * This method iterates through filter configuration and returns the Inner
    * Traffic Ruleset agent (with name - "dvfilter-generic-vmware").
    *
    * @param trafficFilterConfigArray
    *           - array with traffic filter configuration objects
    * @return - returns the default Agent (with - name "dvfilter-generic-vmware")
    */
   private static TrafficFilterConfig findGenericRuleset(FilterConfig[] trafficFilterConfigArray) {

      // A null array or no match returns null. The name check and the subtype check must both
      // pass, so a config with the generic name that is not a TrafficFilterConfig is skipped.
      if (trafficFilterConfigArray != null) {
         for (FilterConfig config : trafficFilterConfigArray) {
            if (config != null && config.agentName != null
                  && config.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT)
                  && config instanceof TrafficFilterConfig) {
               return (TrafficFilterConfig) config;
            }
         }
      }

      return null;
   }

   /**
    * Maps the ruleset's enabled flag to its enabled or disabled text.
    */
   private static String trafficFilterStatusText(boolean value) {
      return value ? NetworkStringUtil.getString("dvpg.policy.trafficfiltering.status.enabled")
            : NetworkStringUtil.getString("dvpg.policy.trafficfiltering.status.disabled");
   }

   private static String convertArrayToString(final String[] arr, final String delimiter) {
      // Joins the strings with the delimiter between them; for example, ["a", "b", "c"] with ", "
      // gives "a, b, c". The array must hold at least one element.
      final StringBuilder sb = new StringBuilder();

      // Appends every element except the last, each followed by the delimiter, so no delimiter
      // trails the result.
      for (int i = 0; i < arr.length - 1; ++i) {
         sb.append(arr[i]).append(delimiter);
      }

      // The last element is appended on its own; for a one-element array the loop does not run and
      // this alone builds the result.
      sb.append(arr[arr.length - 1]);

      return sb.toString();
   }
}
