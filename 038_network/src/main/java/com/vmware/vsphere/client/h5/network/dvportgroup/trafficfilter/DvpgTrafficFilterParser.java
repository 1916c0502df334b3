/*
 * Converts the distributed port group traffic filter policy read from vSphere into display models,
 * and edits the rule arrays that are written back. Each reader scans the policy's filter configs
 * for the one whose agent name equals GENERIC_TRAFFIC_FILTER_RULESET_AGENT and whose type is
 * TrafficFilterConfig. It then either reports that config's enabled flag and rules, or turns each
 * rule into a DvpgTrafficFilterRule whose action, direction and qualifiers are rendered as
 * localized strings through NetworkStringUtil. Qualifier details are built piece by piece and
 * joined with DIVIDER, and the type labels are later recovered from the start of those joined
 * strings. The edit helpers add, replace, remove or resequence TrafficRule entries by key, and
 * createGenericFilterConfigSpec wraps the resulting ruleset for an update.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficClass;
import com.vmware.vim.binding.vim.IntExpression;
import com.vmware.vim.binding.vim.IpAddress;
import com.vmware.vim.binding.vim.IpRange;
import com.vmware.vim.binding.vim.MacAddress;
import com.vmware.vim.binding.vim.MacRange;
import com.vmware.vim.binding.vim.NegatableExpression;
import com.vmware.vim.binding.vim.SingleIp;
import com.vmware.vim.binding.vim.SingleMac;
import com.vmware.vim.binding.vim.StringExpression;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfigSpec;
import com.vmware.vim.binding.vim.dvs.TrafficRule;
import com.vmware.vim.binding.vim.dvs.TrafficRule.AcceptAction;
import com.vmware.vim.binding.vim.dvs.TrafficRule.Action;
import com.vmware.vim.binding.vim.dvs.TrafficRule.DropAction;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpPort;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpPortRange;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.MacQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.Qualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.RuleDirectionType;
import com.vmware.vim.binding.vim.dvs.TrafficRule.SingleIpPort;
import com.vmware.vim.binding.vim.dvs.TrafficRule.SystemTrafficQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.UpdateTagAction;
import com.vmware.vim.binding.vim.dvs.TrafficRuleset;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrafficFilterModel;
import com.vmware.vsphere.client.h5.network.util.IpUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateless helper: every member is static, so callers use it without creating an instance, and no
 * call depends on an earlier one.
 */
public class DvpgTrafficFilterParser {

   /**
    * Agent name that marks the generic filter config; every lookup in this class matches on it,
    * and createGenericFilterConfigSpec stamps it onto new specs.
    */
   public static final String GENERIC_TRAFFIC_FILTER_RULESET_AGENT = "dvfilter-generic-vmware";

   /**
    * HTML entity for an em space, so joined detail strings are meant to be rendered as HTML, e.g.
    * "IP,&emsp;TCP".
    */
   public static final String DIVIDER = ",&emsp;";

   /**
    * A colon in an IpRange address prefix is the only test getFormattedIpAddress uses to treat the
    * prefix as IPv6.
    */
   public static final String IPV6_ADDRESS_GROUP_SEPARATOR = ":";

   // protocol values
   public static final int IPV4_PROTOCOL_HEX_VALUE = 0x0800;
   public static final int IPV6_PROTOCOL_HEX_VALUE = 0x86DD;
   public static final int ARP_PROTOCOL_HEX_VALUE = 0x0806;
   /**
    * The hex values above are matched against MacQualifier.protocol in getLocalizedMacProtocol;
    * this value and the next three are matched against IpQualifier.protocol in
    * getLocalizedIpProtocol, and only TCP and UDP let getFormattedPort show ports.
    */
   public static final int ICMP_PROTOCOL_VALUE = 1;
   public static final int ICMP6_PROTOCOL_VALUE = 58;
   public static final int TCP_PROTOCOL_VALUE = 6;
   public static final int UDP_PROTOCOL_VALUE = 17;

   // ip prefix length
   public static final int ANY_IP_PREFIX = 0;

   /**
    * Builds the port group display model. A null policy or no filter configs gives an empty model
    * with DvpgTrafficFilterModel's defaults. A matching config with no ruleset returns at once. A
    * ruleset with no rules gives the enabled state plus an empty rules array. Otherwise rules come
    * out sorted by sequence and numbered from 1 for display.
    */
   public static DvpgTrafficFilterModel getTrafficFilterPolicy(FilterPolicy trafficFilterPolicy) {

      DvpgTrafficFilterModel trafficFilterModel = new DvpgTrafficFilterModel();

      if (trafficFilterPolicy == null || ArrayUtil.isNullOrEmpty(trafficFilterPolicy.filterConfig)) {
         return trafficFilterModel;
      }

      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         // All four conditions must hold; the instanceof test guards the cast below, and configs
         // for other agents are skipped.
         if (filterConfig != null && filterConfig.agentName != null &&
                 filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT) &&
                 filterConfig instanceof TrafficFilterConfig) {

            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;
            if (trafficFilterConfig.trafficRuleset == null) {
               return trafficFilterModel;
            }

            // A missing enabled flag reads as disabled rather than failing on unboxing.
            trafficFilterModel.isTrafficRulesetEnabled = trafficFilterConfig.trafficRuleset.enabled != null ?
                    trafficFilterConfig.trafficRuleset.enabled : false;
            if (trafficFilterConfig.trafficRuleset.rules == null) {
               trafficFilterModel.rules = new DvpgTrafficFilterRule[0];
               return trafficFilterModel;
            }

            ArrayList<DvpgTrafficFilterRule> trafficFilterRules = new ArrayList<>();
            for (TrafficRule trafficRule : trafficFilterConfig.trafficRuleset.rules) {
               DvpgTrafficFilterRule rule = new DvpgTrafficFilterRule();
               rule.key = trafficRule.key;
               rule.sequence = trafficRule.sequence;
               // The rule's description is what the model shows as its name.
               rule.name = trafficRule.description;
               rule.action = getLocalizedRuleActionName(trafficRule.action);
               rule.direction = getLocalizedRuleDirection(trafficRule.direction);
               // Qualifier details are computed first because the type labels on the next line are
               // derived from these strings, not from the qualifier objects.
               rule.qualifiers = getSortedTrafficQualifiersDetails(trafficRule.qualifier);
               rule.qualifierTypeLabels = getTrafficQualifierTypeLabels(rule.qualifiers);
               trafficFilterRules.add(rule);
            }

            // Sorting makes the display order follow the sequence values rather than array order;
            // sequences 30, 10, 20 come out as 10, 20, 30.
            if (trafficFilterRules.size() > 1) {
               Collections.sort(trafficFilterRules, new Comparator<DvpgTrafficFilterRule>() {
                  @Override
                  public int compare(DvpgTrafficFilterRule r1, DvpgTrafficFilterRule r2) {
                     return r1.sequence.compareTo(r2.sequence);
                  }
               });
            }

            // displaySequence is a dense 1-based position after sorting, so sequences 10, 20, 30
            // show as 1, 2, 3 while each rule keeps its original sequence.
            int displaySequence = 1;
            for (DvpgTrafficFilterRule trafficFilterRule : trafficFilterRules) {
               trafficFilterRule.displaySequence = displaySequence;
               displaySequence++;
            }
            trafficFilterModel.rules = trafficFilterRules.toArray(
                    new DvpgTrafficFilterRule[trafficFilterRules.size()]);
         }
      }

      return trafficFilterModel;
   }

   /**
    * Reuses getTrafficFilterPolicy for the rules and the enabled flag. It then adds the override
    * flag passed in, and whether the port's generic config is set on the port rather than
    * inherited.
    */
   public static DvsPortTrafficFilterModel getTrafficFilterPolicyForPort(FilterPolicy trafficFilterPolicy,
                                                                         boolean isTrafficFilterOverrideEnabled) {
      DvpgTrafficFilterModel trafficFilterModel = DvpgTrafficFilterParser.getTrafficFilterPolicy(trafficFilterPolicy);

      DvsPortTrafficFilterModel portTrafficFilterModel = new DvsPortTrafficFilterModel();
      portTrafficFilterModel.rules = trafficFilterModel.rules;
      portTrafficFilterModel.isTrafficRulesetEnabled = trafficFilterModel.isTrafficRulesetEnabled;
      portTrafficFilterModel.isTrafficRulesetOverrideEnabled = isTrafficFilterOverrideEnabled;

      FilterConfig genericFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterPolicy);

      // With no generic config the overwritten flag keeps the model's default value.
      if (genericFilterConfig != null) {
         portTrafficFilterModel.isTrafficRulesetOverwritten = !genericFilterConfig.inherited;
      }

      return portTrafficFilterModel;
   }

   /**
    * True only when a generic config exists and holds at least one rule.
    */
   public static boolean areTrafficRulesAvailable(FilterPolicy trafficFilterPolicy) {
      return !ArrayUtil.isNullOrEmpty(getTrafficRules(trafficFilterPolicy));
   }

   /**
    * Returns the rules of the first matching generic config. It gives null when the policy, its
    * configs, a matching config or its ruleset is absent. The returned array is the policy's own
    * field, so writes to it show in the policy.
    */
   public static TrafficRule[] getTrafficRules(FilterPolicy trafficFilterPolicy) {
      if (trafficFilterPolicy == null || ArrayUtil.isNullOrEmpty(trafficFilterPolicy.filterConfig)) {
         return null;
      }

      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         if (filterConfig != null && filterConfig.agentName != null &&
                 filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT) &&
                 filterConfig instanceof TrafficFilterConfig) {

            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;
            return trafficFilterConfig.trafficRuleset == null ? null : trafficFilterConfig.trafficRuleset.rules;
         }
      }

      return null;
   }

   /**
    * Same lookup as getTrafficRules, stopping at the first match; a missing ruleset or a null
    * enabled flag both count as disabled.
    */
   public static boolean getIsTrafficRulesetEnabled(FilterPolicy trafficFilterPolicy) {
      if (trafficFilterPolicy == null || ArrayUtil.isNullOrEmpty(trafficFilterPolicy.filterConfig)) {
         return false;
      }

      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         if (filterConfig != null && filterConfig.agentName != null &&
                 filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT) &&
                 filterConfig instanceof TrafficFilterConfig) {

            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;
            return trafficFilterConfig.trafficRuleset != null &&
                    trafficFilterConfig.trafficRuleset.enabled != null &&
                    trafficFilterConfig.trafficRuleset.enabled;
         }
      }

      return false;
   }

   /**
    * Sets each rule's key to null in place; a null or empty array is left alone.
    */
   public static void resetTrafficRulesKeys(TrafficRule[] trafficRules) {
      if (ArrayUtil.isNullOrEmpty(trafficRules)) {
         return;
      }

      for (TrafficRule trafficRule : trafficRules) {
         trafficRule.key = null;
      }
   }

   /**
    * Builds a spec for the generic filter with the given key and operation. inherited is always
    * false, which getTrafficFilterPolicyForPort reads back as an overwritten ruleset.
    */
   public static TrafficFilterConfigSpec createGenericFilterConfigSpec(
           String genericFilterRulesetKey, String operation, TrafficRuleset ruleSet) {
      TrafficFilterConfigSpec filterConfigSpec = new TrafficFilterConfigSpec();
      filterConfigSpec.key = genericFilterRulesetKey;
      filterConfigSpec.operation = operation;
      filterConfigSpec.agentName = DvpgTrafficFilterParser.GENERIC_TRAFFIC_FILTER_RULESET_AGENT;
      filterConfigSpec.inherited = false;
      filterConfigSpec.trafficRuleset = ruleSet;

      return filterConfigSpec;
   }

   /**
    * Returns the index of the first config whose agent name is the generic agent, or -1 for a
    * null, empty or non-matching array. Unlike the readers above, it does not check the config's
    * type.
    */
   public static int getGenericFilterConfigIndex(FilterConfig[] filterConfigs) {
      if (ArrayUtil.isNullOrEmpty(filterConfigs)) {
         return -1;
      }
      for (int i = 0; i < filterConfigs.length; i++) {
         if (filterConfigs[i].agentName.equals(DvpgTrafficFilterParser.GENERIC_TRAFFIC_FILTER_RULESET_AGENT)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns a new array with newRule appended, and existingRules itself is not changed. A null
    * newRule returns existingRules as given. A null or empty existingRules gives a one-element
    * array.
    */
   public static TrafficRule[] addTrafficRuleToExistingRules(TrafficRule[] existingRules, TrafficRule newRule) {
      if (newRule == null) {
         return existingRules;
      }

      if (ArrayUtil.isNullOrEmpty(existingRules)) {
         return new TrafficRule[] {newRule};
      }

      ArrayList<TrafficRule> rules = new ArrayList<>();
      rules.addAll(Arrays.asList(existingRules));
      rules.add(newRule);

      return rules.toArray(new TrafficRule[rules.size()]);
   }

   /**
    * Replaces in place the first rule whose key equals editedRule's key and returns the same
    * array; when no key matches, the array comes back unchanged.
    */
   public static TrafficRule[] editTrafficRuleInExistingRules(TrafficRule[] existingRules, TrafficRule editedRule) {
      if (editedRule == null || ArrayUtil.isNullOrEmpty(existingRules)) {
         return existingRules;
      }

      for (int i = 0; i < existingRules.length; i++) {
         // Matching is by key only, so the edited rule's sequence and every other field replace
         // the old rule wholesale.
         if (existingRules[i].key.equals(editedRule.key)) {
            existingRules[i] = editedRule;
            break;
         }
      }

      return existingRules;
   }

   /**
    * Returns a new array without the first rule whose key equals removedRuleKey. A null or empty
    * key or array returns existingRules itself, and no match still gives a copy with the same
    * elements.
    */
   public static TrafficRule[] removeTrafficRuleFromExistingRules(
           TrafficRule[] existingRules, String removedRuleKey) {
      if (StringUtil.isNullOrEmpty(removedRuleKey) || ArrayUtil.isNullOrEmpty(existingRules)) {
         return existingRules;
      }

      ArrayList<TrafficRule> rules = new ArrayList<>();
      rules.addAll(Arrays.asList(existingRules));

      Iterator<TrafficRule> ruleIterator = rules.iterator();
      while (ruleIterator.hasNext()) {
         TrafficRule rule = ruleIterator.next();
         // Null entries are passed over during the search and stay in the result.
         if (rule == null) {
            continue;
         }

         if (rule.key.equals(removedRuleKey)) {
            ruleIterator.remove();
            // Stopping after the first match means a duplicated key loses only its first
            // occurrence.
            break;
         }
      }

      return rules.toArray(new TrafficRule[rules.size()]);
   }

   /**
    * Writes new sequence values onto matching rules in place and returns the same array without
    * reordering it; getTrafficFilterPolicy sorts by sequence when the rules are read back.
    */
   public static TrafficRule[] updateRulesSequence(
           TrafficRule[] existingRules, DvpgEditRuleSequenceSpec[] modifiedRuleSpecs) {
      if (ArrayUtil.isNullOrEmpty(modifiedRuleSpecs) || ArrayUtil.isNullOrEmpty(existingRules)) {
         return existingRules;
      }

      // If two specs share a rule key, the later one wins. Example: specs A→2 and B→1 over rules
      // A(1), B(2), C(3) leave A at 2, B at 1 and C at 3.
      Map<String, Integer> ruleKeyToSequence = new HashMap<>();
      for (DvpgEditRuleSequenceSpec rule : modifiedRuleSpecs) {
         ruleKeyToSequence.put(rule.ruleKey, rule.sequence);
      }

      for (TrafficRule rule : existingRules) {
         if (ruleKeyToSequence.get(rule.key) != null) {
            rule.sequence = ruleKeyToSequence.get(rule.key);
         }
      }

      return existingRules;
   }

   /**
    * Maps the action subtype to a localized label. A null action gives null, and any subtype other
    * than accept, drop or update-tag gives the unsupported label.
    */
   public static String getLocalizedRuleActionName(Action action) {
      String actionName = null;

      if (action == null) {
         return actionName;
      }

      if (action instanceof AcceptAction) {
         actionName = NetworkStringUtil.getString("trafficFilter.rulesList.allow");
      } else if (action instanceof DropAction) {
         actionName = NetworkStringUtil.getString("trafficFilter.rulesList.drop");
      } else if (action instanceof UpdateTagAction) {
         UpdateTagAction updateTagAction = (UpdateTagAction) action;

         // The tag label depends on which tags are set. Both give tagBoth with the QoS tag then
         // the DSCP tag, one gives tagCos or tagDscp, and neither gives the plain tag label.
         if (updateTagAction.qosTag != null && updateTagAction.dscpTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagBoth",
                    updateTagAction.qosTag.toString(), updateTagAction.dscpTag.toString());
         } else if (updateTagAction.qosTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagCos",
                    updateTagAction.qosTag.toString());
         } else if (updateTagAction.dscpTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagDscp",
                    updateTagAction.dscpTag.toString());
         } else {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tag");
         }
      } else {
         actionName = NetworkStringUtil.getString("trafficFilter.rulesList.unsupported");
      }

      return actionName;
   }

   /**
    * Compares against the enum constant names, so the direction string must match exactly; any
    * other value, like null, gives null.
    */
   public static String getLocalizedRuleDirection(String direction) {
      if (direction == null) {
         return null;
      }

      if (direction.equals(RuleDirectionType.both.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.ingressEgress");
      } else if (direction.equals(RuleDirectionType.incomingPackets.name())) {
         // incomingPackets is shown as egress, outgoingPackets as ingress
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.egress");
      } else if (direction.equals(RuleDirectionType.outgoingPackets.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.ingress");
      } else {
         return null;
      }
   }

   /**
    * Derives one label per detail string from its localized prefix, which
    * getLocalizedQualifierDetails puts first as the qualifier type. A detail starting with none of
    * the three prefixes gets no label, so the result can be shorter than the input. Changing the
    * first part of the detail strings would change these labels.
    */
   public static String[] getTrafficQualifierTypeLabels(String[] qualifierDetails) {
      ArrayList<String> qualifierTypeLabels = new ArrayList<>();
      if (ArrayUtil.isNullOrEmpty(qualifierDetails)) {
         return new String[0];
      }

      for (String qualifierDetail : qualifierDetails) {
         // The IP prefix is tested before MAC and infrastructure traffic, so the first prefix that
         // matches decides the label.
         if (qualifierDetail.startsWith(NetworkStringUtil.getString("trafficFilter.rulesList.ip"))) {
            qualifierTypeLabels.add(NetworkStringUtil.getString("trafficFilter.rulesList.ipLabel"));
         } else if (qualifierDetail.startsWith(NetworkStringUtil.getString("trafficFilter.rulesList.mac"))) {
            qualifierTypeLabels.add(NetworkStringUtil.getString("trafficFilter.rulesList.macLabel"));
         } else if (qualifierDetail.startsWith(
                 NetworkStringUtil.getString("trafficFilter.rulesList.infrastructureTraffic"))) {
            qualifierTypeLabels.add(NetworkStringUtil.getString("trafficFilter.rulesList.systemTrafficLabel"));
         }
      }

      return qualifierTypeLabels.toArray(new String[qualifierTypeLabels.size()]);
   }

   public static String[] getSortedTrafficQualifiersDetails(Qualifier[] qualifiers) {
      // The qualifier details are returned in the following order:
      // 1 - IP qualifier, 2 - MAC qualifier, 3 - System traffic qualifier
      ArrayList<String> trafficRuleQualifiers = new ArrayList<>();
      if (ArrayUtil.isNullOrEmpty(qualifiers)) {
         return new String[0];
      }

      String ipQualifierDetails = null;
      String macQualifierDetails = null;
      String systemQualifierDetails = null;

      // Each qualifier's details are computed and slotted by type. A later qualifier of the same
      // type replaces an earlier one, so the result has at most three entries. Qualifiers of other
      // types, or with no details, are dropped.
      for (Qualifier qualifier : qualifiers) {
         String qualifierDetails = getLocalizedQualifierDetails(qualifier);
         if (qualifierDetails != null) {
            if (qualifier instanceof IpQualifier) {
               ipQualifierDetails = qualifierDetails;
            } else if (qualifier instanceof MacQualifier) {
               macQualifierDetails = qualifierDetails;
            } else if (qualifier instanceof SystemTrafficQualifier) {
               systemQualifierDetails = qualifierDetails;
            }
         }
      }

      if (ipQualifierDetails != null) {
         trafficRuleQualifiers.add(ipQualifierDetails);
      }
      if (macQualifierDetails != null) {
         trafficRuleQualifiers.add(macQualifierDetails);
      }
      if (systemQualifierDetails != null) {
         trafficRuleQualifiers.add(systemQualifierDetails);
      }

      return trafficRuleQualifiers.toArray(new String[trafficRuleQualifiers.size()]);
   }

   /**
    * Builds one joined string per qualifier in a fixed order: type, protocol, source port,
    * destination port, VLAN, source address, destination address. Parts that come out null are
    * skipped, and null is returned when nothing is left.
    */
   public static String getLocalizedQualifierDetails(Qualifier qualifier) {
      if (qualifier == null) {
         return null;
      }

      StringBuilder qualifierDetailsBuilder = new StringBuilder();
      ArrayList<String> details = new ArrayList<>();
      String qualifierType = null;
      String qualifierProtocol = null;
      String sourceAddress = null;
      String destinationAddress = null;
      String sourcePort = null;
      String destinationPort = null;
      String vlan = null;

      qualifierType = getQualifierType(qualifier);

      // For infrastructure traffic the traffic type is folded into the type part itself, and no
      // protocol, address or port is computed.
      if (qualifier instanceof SystemTrafficQualifier) {
         String systemTrafficType = getLocalizedSystemTrafficTypeExpression(
                 ((SystemTrafficQualifier) qualifier).typeOfSystemTraffic);
         if (systemTrafficType != null) {
            qualifierType += DIVIDER + systemTrafficType;
         }
      } else {
         qualifierProtocol = getLocalizedQualifierProtocol(qualifier);

         if (qualifier instanceof IpQualifier) {
            IpQualifier ipQualifier = (IpQualifier) qualifier;
            sourceAddress = getFormattedIpAddress(ipQualifier.sourceAddress);
            destinationAddress = getFormattedIpAddress(ipQualifier.destinationAddress);
            // Ports are formatted only for IP qualifiers and depend on the protocol expression;
            // the destination port is computed before the source port but still added after it
            // below.
            destinationPort = getFormattedPort(ipQualifier.destinationIpPort, ipQualifier.protocol);
            sourcePort = getFormattedPort(ipQualifier.sourceIpPort, ipQualifier.protocol);
         } else if (qualifier instanceof MacQualifier) {
            MacQualifier macQualifier = (MacQualifier) qualifier;
            sourceAddress = getFormattedMacAddress(macQualifier.sourceAddress);
            destinationAddress = getFormattedMacAddress(macQualifier.destinationAddress);
            // VLAN is only read from MAC qualifiers.
            vlan = getLocalizedVlan(macQualifier.vlanId);
         }
      }

      // Example: an IP qualifier with protocol TCP, destination port 443 and no source port or
      // addresses yields type, protocol and destination-port parts, three in all.
      if (qualifierType != null) {
         details.add(qualifierType);
      }

      if (qualifierProtocol != null) {
         details.add(qualifierProtocol);
      }

      if (sourcePort != null) {
         details.add(NetworkStringUtil.getString("trafficFilter.rulesList.sourcePort", sourcePort));
      }

      if (destinationPort != null) {
         details.add(NetworkStringUtil.getString("trafficFilter.rulesList.destinationPort", destinationPort));
      }

      if (vlan != null) {
         details.add(NetworkStringUtil.getString("trafficFilter.rulesList.vlan", vlan));
      }

      if (sourceAddress != null) {
         details.add(NetworkStringUtil.getString("trafficFilter.rulesList.source", sourceAddress));
      }

      if (destinationAddress != null) {
         details.add(NetworkStringUtil.getString("trafficFilter.rulesList.destination", destinationAddress));
      }


      // Parts are joined with DIVIDER and no trailing divider: three parts give
      // "a,&emsp;b,&emsp;c".
      if (!details.isEmpty()) {
         for (int i = 0; i < details.size() - 1; i++) {
            qualifierDetailsBuilder.append(details.get(i)).append(DIVIDER);
         }

         qualifierDetailsBuilder.append(details.get(details.size() - 1));

         return qualifierDetailsBuilder.toString();
      }

      return null;
   }

   /**
    * The localized type name returned here doubles as the prefix that
    * getTrafficQualifierTypeLabels looks for; unknown subtypes give null.
    */
   public static String getQualifierType(Qualifier qualifier) {
      if (qualifier == null) {
         return null;
      }

      if (qualifier instanceof MacQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.mac");
      } else if (qualifier instanceof SystemTrafficQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.infrastructureTraffic");
      } else if (qualifier instanceof IpQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.ip");
      } else {
         return null;
      }
   }

   /**
    * Wraps the MAC or IP protocol text in a format specific to the qualifier; any other subtype,
    * including infrastructure traffic, gives null.
    */
   public static String getLocalizedQualifierProtocol(Qualifier qualifier) {
      String protocol = null;

      if (qualifier == null) {
         return protocol;
      }

      if (qualifier instanceof MacQualifier) {
         protocol = NetworkStringUtil.getString("trafficFilter.rulesList.macQualifierProtocol",
                 getLocalizedMacProtocol((MacQualifier) qualifier));
      } else if (qualifier instanceof IpQualifier) {
         protocol = NetworkStringUtil.getString("trafficFilter.rulesList.ipQualifierProtocol",
                 getLocalizedIpProtocol((IpQualifier) qualifier));
      }

      return protocol;
   }

   /**
    * Starts from the hex text of the value and replaces it with a named format for the IPv4, IPv6
    * and ARP values. A negated expression then wraps whatever text resulted. Example: 255 matches
    * no case and shows "00FF", and when negated negatedProtocol is applied to "00FF".
    */
   public static String getLocalizedMacProtocol(MacQualifier macQualifier) {

      if (macQualifier == null) {
         return null;
      }

      String localizedMacProtocol;

      IntExpression macProtocol = macQualifier.protocol;

      // A missing expression or value means any protocol, and negation is not applied to it.
      if (macProtocol == null || macProtocol.value == null) {
         localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.any");
      } else {
         localizedMacProtocol = getHexRepresentation(macProtocol.value);
         switch(macProtocol.value){
            case IPV4_PROTOCOL_HEX_VALUE:
               localizedMacProtocol = NetworkStringUtil.getString(
                       "trafficFilter.rulesList.ipv4Format",
                       getHexRepresentation(IPV4_PROTOCOL_HEX_VALUE));
               break;
            case IPV6_PROTOCOL_HEX_VALUE:
               localizedMacProtocol = NetworkStringUtil.getString(
                       "trafficFilter.rulesList.ipv6Format",
                       getHexRepresentation(IPV6_PROTOCOL_HEX_VALUE));
               break;
            case ARP_PROTOCOL_HEX_VALUE:
               localizedMacProtocol = NetworkStringUtil.getString(
                       "trafficFilter.rulesList.arpFormat",
                       getHexRepresentation(ARP_PROTOCOL_HEX_VALUE));
               break;
            default:
               break;
         }

         if (isExpressionNegated(macProtocol)) {
            localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.negatedProtocol",
                    localizedMacProtocol);
         }
      }

      return localizedMacProtocol;
   }

   /**
    * IP protocol numbers are shown in decimal: 6 gives the tcp format with "6", while 50 matches
    * no case and shows as "50". Negation wraps the chosen text.
    */
   public static String getLocalizedIpProtocol(IpQualifier ipQualifier) {
      if (ipQualifier == null) {
         return null;
      }

      String ipProtocolString;

      IntExpression ipProtocol = ipQualifier.protocol;

      // No expression, or one without a value, means "any".
      if (ipProtocol == null || ipProtocol.value == null) {
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.any");
      } else {
         ipProtocolString = ipProtocol.value.toString();
         switch (ipProtocol.value) {
         case TCP_PROTOCOL_VALUE:
            ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.tcp", String.valueOf(TCP_PROTOCOL_VALUE));
            break;
         case UDP_PROTOCOL_VALUE:
            ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.udp", String.valueOf(UDP_PROTOCOL_VALUE));
            break;
         case ICMP_PROTOCOL_VALUE:
            ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.icmp", String.valueOf(ICMP_PROTOCOL_VALUE));
            break;
         case ICMP6_PROTOCOL_VALUE:
            ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.icmp6", String.valueOf(ICMP6_PROTOCOL_VALUE));
            break;
         default:
               break;
         }

         if (isExpressionNegated(ipProtocol)) {
            ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.negatedProtocol", ipProtocolString);
         }
      }

      return ipProtocolString;
   }

   /**
    * Shows the VLAN id in decimal, wrapped in negatedVlan when the expression is negated; a null
    * expression gives null.
    */
   public static String getLocalizedVlan(IntExpression vlanId) {
      if (vlanId == null) {
         return null;
      }

      String vlanString = vlanId.value.toString();
      if (isExpressionNegated(vlanId)) {
         vlanString = NetworkStringUtil.getString("trafficFilter.rulesList.negatedVlan", vlanString);
      }

      return vlanString;
   }

   /**
    * An empty or missing value gives null. An unknown traffic type also gives null and is then not
    * wrapped for negation, so the qualifier shows only its type.
    */
   public static String getLocalizedSystemTrafficTypeExpression(StringExpression systemTrafficExpression) {
      String trafficTypeString = null;

      if (systemTrafficExpression == null || StringUtil.isNullOrEmpty(systemTrafficExpression.value)) {
         return trafficTypeString;
      }

      trafficTypeString = getLocalizedSystemTrafficType(systemTrafficExpression.value);

      if (isExpressionNegated(systemTrafficExpression) && !StringUtil.isNullOrEmpty(trafficTypeString)) {
         trafficTypeString = NetworkStringUtil.getString("trafficFilter.rulesList.negatedInfrastructureTraffic",
                 trafficTypeString);
      }

      return trafficTypeString;
   }

   /**
    * Compares against the HostInfrastructureTrafficClass constant names; any unlisted name returns
    * null.
    */
   public static String getLocalizedSystemTrafficType(String trafficType) {
      if (trafficType == null) {
         return null;
      }

      if (trafficType.equals(HostInfrastructureTrafficClass.faultTolerance.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.faultTolerance");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.hbr.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.hbr");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.iSCSI.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.iscsi");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.management.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.management");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.nfs.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.nfs");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.virtualMachine.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.vm");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.vmotion.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.vMotion");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.vsan.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.vsan");
      } else if (trafficType.equals(HostInfrastructureTrafficClass.vdp.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.vdp");
      } else {
         return null;
      }
   }

   /**
    * Any value that is neither SingleIp nor IpRange, including null, gives null, and so does an
    * empty single address.
    */
   public static String getFormattedIpAddress(IpAddress ipAddress) {
      String resultAddress = null;

      boolean isNegated = isExpressionNegated(ipAddress);

      if (ipAddress instanceof SingleIp) {
         SingleIp singleIp = (SingleIp) ipAddress;

         resultAddress = !StringUtil.isNullOrEmpty(singleIp.address) ? singleIp.address : null;

         if (isNegated && !StringUtil.isNullOrEmpty(resultAddress)) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.negatedAddress", resultAddress);
         }
      } else if (ipAddress instanceof IpRange) {
         IpRange ipRange = (IpRange) ipAddress;

         // Prefix length 0 means any address. The IPv6 test only looks for a colon, while IPv4
         // uses IpUtil validation. Integer.valueOf(...).equals copes with a null prefix length. A
         // negated range with length 0 skips both branches and falls to the wildcard format, so
         // the negation stays visible.
         if (ipRange.addressPrefix != null && ipRange.addressPrefix.contains(IPV6_ADDRESS_GROUP_SEPARATOR) &&
                 Integer.valueOf(ANY_IP_PREFIX).equals(ipRange.prefixLength) && !isNegated) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.any.ipv6");
         } else if (IpUtil.isIpv4Valid(ipRange.addressPrefix) &&
                 Integer.valueOf(ANY_IP_PREFIX).equals(ipRange.prefixLength) && !isNegated) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.any.ipv4");
         } else if (ipRange.addressPrefix != null && ipRange.prefixLength != null) {
            String addressFormat = isNegated ?
                    "trafficFilter.rulesList.negatedWildcard" :
                    "trafficFilter.rulesList.matchesWildcard";

            resultAddress = NetworkStringUtil.getString(addressFormat,
                    ipRange.addressPrefix, ipRange.prefixLength.toString());
         }
      }

      return resultAddress;
   }

   /**
    * A MacRange needs an address. With a mask it uses a wildcard format of address and mask.
    * Without one it shows the address alone, wrapped in negatedAddress when negated.
    */
   public static String getFormattedMacAddress(MacAddress macAddress) {
      if (macAddress == null) {
         return null;
      }

      String resultAddress = null;

      boolean isNegated = isExpressionNegated(macAddress);

      if (macAddress instanceof SingleMac) {
         SingleMac singleMac = (SingleMac) macAddress;

         resultAddress = singleMac.address != null ? singleMac.address : null;

         if (isNegated && !StringUtil.isNullOrEmpty(resultAddress)) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.negatedAddress", resultAddress);
         }
      } else if (macAddress instanceof MacRange) {
         MacRange macRange = (MacRange) macAddress;

         if (!StringUtil.isNullOrEmpty(macRange.address)) {
            if (!StringUtil.isNullOrEmpty(macRange.mask)) {
               String wildcardFormat = isNegated ?
                       "trafficFilter.rulesList.negatedWildcard" :
                       "trafficFilter.rulesList.matchesWildcard";
               resultAddress = NetworkStringUtil.getString(wildcardFormat,
                       macRange.address, macRange.mask);
            } else {
               resultAddress = isNegated ?
                       NetworkStringUtil.getString(
                               "trafficFilter.rulesList.negatedAddress",
                               macRange.address) :
                       macRange.address;
            }
         }
      }

      return resultAddress;
   }

   /**
    * Ports are shown only under a non-negated TCP or UDP protocol; for any other protocol both
    * ports come out null even if set. Example: range 1000 to 2000 gives portRangeFormat with
    * "1000" and "2000", or negatedPortRange when negated.
    */
   public static String getFormattedPort(IpPort port, IntExpression protocol) {
      String resultPort = null;

      boolean isTcpOrUdp = isTcpOrUdpProtocolExpression(protocol);
      boolean isNegated = isExpressionNegated(port);

      if (!isTcpOrUdp) {
         // port should not be shown if not of tcp/udp protocol type
         return null;
      }

      if (port instanceof SingleIpPort) {
         SingleIpPort singlePort = (SingleIpPort) port;

         resultPort = Integer.toString(singlePort.portNumber);
         if (isNegated) {
            resultPort = NetworkStringUtil.getString("trafficFilter.rulesList.negatedPort", resultPort);
         }
      } else if (port instanceof IpPortRange) {
         IpPortRange portRange = (IpPortRange) port;

         String rangeFormat = isNegated ?
                 "trafficFilter.rulesList.negatedPortRange" :
                 "trafficFilter.rulesList.portRangeFormat";

         resultPort = NetworkStringUtil.getString(rangeFormat,
                 Integer.toString(portRange.startPortNumber), Integer.toString(portRange.endPortNumber));
      }

      return resultPort;
   }

   /**
    * Example: 1 becomes "1" and is padded to "0001"; 0x86DD becomes "86DD" and needs no padding.
    * Values longer than four digits are kept whole. A null value gives the noData label.
    */
   public static String getHexRepresentation(Integer value) {
      if (value == null) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.noData");
      }

      // pad to at least four hex digits
      int hexValueLength = 4;
      String hexValue = Integer.toHexString(value).toUpperCase();
      while (hexValue.length() < hexValueLength) {
         hexValue = "0" + hexValue;
      }
      return hexValue;
   }

   /**
    * Comparing the Integer value with the int constants unboxes it, which is why the null check on
    * value comes first.
    */
   private static boolean isTcpOrUdpProtocolExpression(IntExpression protocol) {
      // Only a non-negated expression with a value counts.
      return protocol != null && protocol.value != null &&
              !isExpressionNegated(protocol) &&
              (protocol.value == TCP_PROTOCOL_VALUE || protocol.value == UDP_PROTOCOL_VALUE);
   }

   /**
    * A null expression or a null negate flag counts as not negated, so callers need no null checks
    * of their own.
    */
   private static boolean isExpressionNegated(NegatableExpression expression) {
      return expression != null && expression.negate != null && expression.negate;
   }
}
