/*
 * Turns a distributed port's filter policy into display models for a traffic filter rule list, and
 * edits raw arrays of traffic rules. getTrafficFilterPolicy looks for the filter config whose
 * agent name matches the generic agent and that is a TrafficFilterConfig. It turns each rule into
 * a DvpgTrafficFilterRule by formatting the action, direction and qualifiers into localized text,
 * then sorts the rules by sequence and numbers them. Qualifier text is built by
 * getSortedTrafficQualifiersDetails and getLocalizedQualifierDetails from the protocol, address,
 * port and VLAN helpers further down. The type labels are then recovered by matching prefixes of
 * that text. The add, edit, remove and resequence helpers work on TrafficRule arrays: edit and
 * resequence change their input in place, while add and remove build new arrays.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl;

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
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgEditRuleSequenceSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterRule;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state; every member is static, so calls may come in any order and from any
 * thread without shared data.
 */
public class DvpgTrafficFilterParser {

   /**
    * Every policy lookup here selects its filter config by comparing agentName with this value,
    * and createGenericFilterConfigSpec writes it into new specs.
    */
   public static final String GENERIC_TRAFFIC_FILTER_RULESET_AGENT = "dvfilter-generic-vmware";
   /**
    * Joins the parts of one qualifier's details string. The &emsp; is an HTML entity, so the
    * separator shows as an em space only where the text is rendered as HTML.
    */
   public static final String DIVIDER = ",&emsp;";
   /**
    * getFormattedIpAddress treats an address prefix as IPv6 when it contains this character.
    */
   public static final String IPV6_ADDRESS_GROUP_SEPARATOR = ":";

   // Hex representations
   //
   public static final int IPV4_PROTOCOL_HEX_VALUE = 0x0800;
   /**
    * getLocalizedMacProtocol compares a MAC qualifier's protocol value against these EtherType
    * values and the IPv4 one above, and gives each a named format. Any other value is shown as
    * plain four-digit hex.
    */
   public static final int IPV6_PROTOCOL_HEX_VALUE = 0x86dd;
   public static final int ARP_PROTOCOL_HEX_VALUE = 0x0806;

   //protocol numbers
   //
   public static final int ICMP_PROTOCOL_VALUE = 1;
   /**
    * getLocalizedIpProtocol names these IP protocol numbers and the ICMP one above. The TCP and
    * UDP values also decide whether getFormattedPort shows ports at all.
    */
   public static final int ICMP6_PROTOCOL_VALUE = 58;
   public static final int TCP_PROTOCOL_VALUE = 6;
   public static final int UDP_PROTOCOL_VALUE = 17;

   /**
    * Used to detect special meanings for IP address prefixes.
    */
   public static final int ANY_IP_PREFIX = 0;

   /**
    * Converts FilterPolicy on DistributedVirtualPortgroup level into a DvpgTrafficFilterModel
    * containing information about traffic rule existence, enabled state and rules.
    * The rules are ordered by their sequence.
    */
   public static DvpgTrafficFilterModel getTrafficFilterPolicy(
         FilterPolicy trafficFilterPolicy) {
      // The model is returned with its own default field values whenever no matching config is
      // found.
      DvpgTrafficFilterModel trafficFilterModel = new DvpgTrafficFilterModel();
      if (trafficFilterPolicy == null || ArrayUtils.isEmpty(trafficFilterPolicy.filterConfig)) {
         return trafficFilterModel;
      }

      // The loop has no break, so when several configs match, the last one sets the rules. A
      // matching config with no ruleset ends the scan at once and keeps whatever earlier matches
      // already set.
      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         if (filterConfig != null && filterConfig.agentName != null
               && filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT)
               && filterConfig instanceof TrafficFilterConfig) {
            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;

            if (trafficFilterConfig.trafficRuleset == null) {
               return trafficFilterModel;
            }

            // A null enabled flag counts as disabled.
            trafficFilterModel.isTrafficRulesetEnabled = trafficFilterConfig.trafficRuleset.enabled != null
                  ? trafficFilterConfig.trafficRuleset.enabled : false;

            // A ruleset without rules yields an empty array here. When no config matches, the
            // rules field keeps the model's default instead.
            if (trafficFilterConfig.trafficRuleset.rules == null) {
               trafficFilterModel.rules = new DvpgTrafficFilterRule[0];
               return trafficFilterModel;
            }

            ArrayList<DvpgTrafficFilterRule> trafficFilterRules = new ArrayList<>();
            for (TrafficRule trafficRule : trafficFilterConfig.trafficRuleset.rules) {
               DvpgTrafficFilterRule rule = new DvpgTrafficFilterRule();
               rule.key = trafficRule.key;
               rule.sequence = trafficRule.sequence;
               rule.name = trafficRule.description;
               // Action and direction become localized text, and the qualifiers become one
               // formatted string per qualifier kind.
               rule.action = getLocalizedRuleActionName(trafficRule.action);
               rule.direction = getLocalizedRuleDirection(trafficRule.direction);
               rule.qualifiers = getSortedTrafficQualifiersDetails(trafficRule.qualifier);

               // Labels are taken from the formatted qualifier strings, so this must run after the
               // qualifiers have been filled in.
               rule.qualifierTypeLabels = getTrafficQualifierTypeLabels(rule.qualifiers);

               trafficFilterRules.add(rule);
            }

            // Collections.sort is stable, so rules with equal sequence values keep the order they
            // had in the ruleset.
            if (trafficFilterRules.size() > 1) {
               Collections.sort(trafficFilterRules, new Comparator<DvpgTrafficFilterRule>() {
                  @Override
                  public int compare(DvpgTrafficFilterRule rule1, DvpgTrafficFilterRule rule2) {
                     return rule1.sequence.compareTo(rule2.sequence);
                  }
               });
            }

            // Set the display sequence to be an increment of the rule's position in the list
            int displaySequence = 1;
            // Numbering is by position after sorting, starting at 1. For example, sequences 10, 20
            // and 35 become display sequences 1, 2 and 3, so gaps in the stored sequence never
            // reach the list.
            for (DvpgTrafficFilterRule trafficFilterRule : trafficFilterRules) {
               trafficFilterRule.displaySequence = displaySequence;
               displaySequence++;
            }

            // This assignment sits inside the config loop, so a later matching config replaces
            // rules set by an earlier one.
            trafficFilterModel.rules = trafficFilterRules.toArray(new DvpgTrafficFilterRule[trafficFilterRules.size()]);
         }
      }

      return trafficFilterModel;
   }

   /**
    * Builds the port-level model from the same parsing as the port group model, copies its rules
    * and enabled flag, and takes the override flag straight from the caller.
    */
   public static DvsPortTrafficFilterModel getTrafficFilterPolicyForPort(FilterPolicy trafficFilterPolicy,
         boolean isTrafficFilterOverrideEnabled) {
      DvpgTrafficFilterModel trafficFilterModel = getTrafficFilterPolicy(trafficFilterPolicy);

      DvsPortTrafficFilterModel portTrafficFilterModel = new DvsPortTrafficFilterModel();
      portTrafficFilterModel.rules = trafficFilterModel.rules;
      portTrafficFilterModel.isTrafficRulesetEnabled = trafficFilterModel.isTrafficRulesetEnabled;
      portTrafficFilterModel.isTrafficRulesetOverrideEnabled = isTrafficFilterOverrideEnabled;

      // The generic config is found again through DvpgTrafficRuleModelBuilder. When that returns
      // null, isTrafficRulesetOverwritten keeps the port model's default.
      TrafficFilterConfig genericFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterPolicy);
      if (genericFilterConfig != null) {
         // A config that is not inherited counts as overwritten at port level.
         portTrafficFilterModel.isTrafficRulesetOverwritten = !genericFilterConfig.inherited;
      }

      return portTrafficFilterModel;
   }

   /**
    * True only when the first matching config has a ruleset with at least one rule.
    */
   public static boolean areTrafficRulesAvailable(FilterPolicy trafficFilterPolicy) {
      return !ArrayUtils.isEmpty(getTrafficRules(trafficFilterPolicy));
   }

   /**
    * Unlike getTrafficFilterPolicy, this stops at the first matching config. It returns null,
    * never an empty array, for a missing policy, config or ruleset. The returned array is the
    * ruleset's own array, so the in-place helpers below change the policy itself.
    */
   public static TrafficRule[] getTrafficRules(FilterPolicy trafficFilterPolicy) {
      if (trafficFilterPolicy == null || ArrayUtils.isEmpty(trafficFilterPolicy.filterConfig)) {
         return null;
      }

      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         if (filterConfig != null && filterConfig.agentName != null
               && filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT)
               && filterConfig instanceof TrafficFilterConfig) {
            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;
            return trafficFilterConfig.trafficRuleset == null
                  ? null : trafficFilterConfig.trafficRuleset.rules;
         }
      }

      return null;
   }

   /**
    * The first matching config decides the result. A missing ruleset or a null enabled flag gives
    * false.
    */
   public static boolean getIsTrafficRulesetEnabled(FilterPolicy trafficFilterPolicy) {
      if (trafficFilterPolicy == null || ArrayUtils.isEmpty(trafficFilterPolicy.filterConfig)) {
         return false;
      }

      for (FilterConfig filterConfig : trafficFilterPolicy.filterConfig) {
         if (filterConfig != null && filterConfig.agentName != null
               && filterConfig.agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT)
               && filterConfig instanceof TrafficFilterConfig) {
            TrafficFilterConfig trafficFilterConfig = (TrafficFilterConfig) filterConfig;
            if (trafficFilterConfig.trafficRuleset == null) {
               return false;
            }
            return trafficFilterConfig.trafficRuleset.enabled != null
                  && trafficFilterConfig.trafficRuleset.enabled;
         }
      }
      return false;
   }

   /**
    * Sets each rule's key to null in place. A null or empty array is left as it is.
    */
   public static void resetTrafficRulesKeys(TrafficRule[] trafficRules) {
      if (ArrayUtils.isEmpty(trafficRules)) {
         return;
      }

      for (TrafficRule trafficRule : trafficRules) {
         trafficRule.key = null;
      }
   }

   /**
    * Always marks the spec as not inherited and stamps it with the generic agent name. The key,
    * operation and ruleset come from the caller unchanged.
    */
   public static TrafficFilterConfigSpec createGenericFilterConfigSpec(String key, String operation, TrafficRuleset ruleSet) {
      TrafficFilterConfigSpec filterConfigSpec = new TrafficFilterConfigSpec();
      filterConfigSpec.key = key;
      filterConfigSpec.operation = operation;
      filterConfigSpec.agentName = GENERIC_TRAFFIC_FILTER_RULESET_AGENT;
      filterConfigSpec.inherited = false;
      filterConfigSpec.trafficRuleset = ruleSet;

      return filterConfigSpec;
   }

   /**
    * Returns the index of the first config with the generic agent name, or -1 for a null or empty
    * array or no match. Each element and its agentName must be non-null, and the config's type is
    * not checked.
    */
   public static int getGenericFilterConfigIndex(FilterConfig[] filterConfigs) {
      if (ArrayUtils.isEmpty(filterConfigs)) {
         return -1;
      }

      for (int i = 0; i < filterConfigs.length; i++) {
         if (filterConfigs[i].agentName.equals(GENERIC_TRAFFIC_FILTER_RULESET_AGENT)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Leaves the input untouched and returns a new array with the rule appended; for example, [A,
    * B] plus C gives a new [A, B, C]. A null new rule returns the same input array, and a null or
    * empty input gives a one-element array.
    */
   public static TrafficRule[] addTrafficRuleToExistingRules(TrafficRule[] existingRules, TrafficRule newRule) {
      if (newRule == null) {
         return existingRules;
      }

      if (ArrayUtils.isEmpty(existingRules)) {
         return new TrafficRule[] {newRule};
      }

      ArrayList<TrafficRule> rules = new ArrayList<>();
      rules.addAll(Arrays.asList(existingRules));
      rules.add(newRule);
      return rules.toArray(new TrafficRule[rules.size()]);
   }

   /**
    * Replaces, in place, the first rule whose key equals the edited rule's key, and returns the
    * same array. Every element and its key must be non-null. With no matching key, nothing
    * changes.
    */
   public static TrafficRule[] editTrafficRuleInExistingRules(TrafficRule[] existingRules, TrafficRule editedRule) {
      if (editedRule == null || ArrayUtils.isEmpty(existingRules)) {
         return existingRules;
      }

      for (int i = 0; i < existingRules.length; i++) {
         if (existingRules[i].key.equals(editedRule.key)) {
            existingRules[i] = editedRule;
            break;
         }
      }
      return existingRules;
   }

   /**
    * Builds a new array without the first rule whose key matches; null elements are skipped and
    * kept. An empty key or an empty input returns the input itself. A key with no match still
    * returns a new array with the same contents.
    */
   public static TrafficRule[] removeTrafficRuleFromExistingRules(TrafficRule[] existingRules, String removedRuleKey) {
      if (StringUtils.isEmpty(removedRuleKey) || ArrayUtils.isEmpty(existingRules)) {
         return existingRules;
      }

      ArrayList<TrafficRule> rules = new ArrayList<>();
      rules.addAll(Arrays.asList(existingRules));
      Iterator<TrafficRule> ruleIterator = rules.iterator();
      while (ruleIterator.hasNext()) {
         TrafficRule rule = ruleIterator.next();
         if (rule != null && rule.key.equals(removedRuleKey)) {
            ruleIterator.remove();
            break;
         }
      }
      return rules.toArray(new TrafficRule[rules.size()]);
   }

   /**
    * Builds a map from rule key to sequence, where a later spec with the same key overwrites an
    * earlier one. It then sets the sequence in place on each matching rule. For example, specs a→2
    * and b→1 applied to a(1), b(2), c(3) give a(2), b(1), c(3).
    */
   public static TrafficRule[] updateRulesSequence(
         TrafficRule[] existingRules, DvpgEditRuleSequenceSpec[] modifiedRuleSpecs) {
      if (ArrayUtils.isEmpty(modifiedRuleSpecs) || ArrayUtils.isEmpty(existingRules)) {
         return existingRules;
      }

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
    * Null gives null. An action of none of the three known types gets the unsupported text instead
    * of null.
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
         // With both tags set, the CoS tag comes first and the DSCP tag second in the format. With
         // only one tag, that tag's own format is used. With neither, a generic tag label is used.
         if (updateTagAction.qosTag != null && updateTagAction.dscpTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagBoth",
                  updateTagAction.qosTag.toString(), updateTagAction.dscpTag.toString());
         } else if (updateTagAction.qosTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagCos", updateTagAction.qosTag.toString());
         } else if (updateTagAction.dscpTag != null) {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tagDscp", updateTagAction.dscpTag.toString());
         } else {
            actionName = NetworkStringUtil.getString("trafficFilter.rulesList.tag");
         }
      } else {
         actionName = NetworkStringUtil.getString("trafficFilter.rulesList.unsupported");
      }
      return actionName;
   }

   /**
    * Null and unrecognized values give null. The incomingPackets value is shown with the egress
    * text and outgoingPackets with the ingress text.
    */
   public static String getLocalizedRuleDirection(String direction) {
      if (direction == null) {
         return null;
      }

      if (direction.equals(RuleDirectionType.both.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.ingressEgress");
      } else if (direction.equals(RuleDirectionType.incomingPackets.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.egress");
      } else if (direction.equals(RuleDirectionType.outgoingPackets.name())) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.direction.ingress");
      } else {
         return null;
      }
   }

   /**
    * Finds each label by checking whether a details string starts with the localized type name
    * from getQualifierType. This relies on getLocalizedQualifierDetails always putting the type
    * first. Strings that match no prefix are dropped, so the result can be shorter than the input.
    * IP is tested before MAC and infrastructure, so the first matching prefix wins.
    */
   public static String[] getTrafficQualifierTypeLabels(String[] qualifierDetails) {
      ArrayList<String> qualifierTypeLabels = new ArrayList<>();

      if (ArrayUtils.isEmpty(qualifierDetails)) {
         return new String[0];
      }

      for (String qualifierDetail : qualifierDetails) {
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

   /**
    * Produces at most one string per kind, always in the order IP, MAC, system traffic. For
    * example, qualifiers [MAC, IP] give [ipDetails, macDetails]. When several qualifiers share a
    * kind, the last non-null one wins. Null qualifiers and unknown kinds add nothing.
    */
   public static String[] getSortedTrafficQualifiersDetails(Qualifier[] qualifiers) {
      ArrayList<String> trafficRuleQualifiers = new ArrayList<>();

      if (ArrayUtils.isEmpty(qualifiers)) {
         return new String[0];
      }

      String ipQualifierDetails = null;
      String macQualifierDetails = null;
      String systemQualifierDetails = null;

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
    * Collects the parts in a fixed order: type, protocol, source port, destination port, VLAN,
    * source address, destination address. Each missing part is left out rather than shown empty.
    */
   public static String getLocalizedQualifierDetails(Qualifier qualifier) {
      if (qualifier == null) {
         return null;
      }

      StringBuilder qualifierDetailsBuilder = new StringBuilder();
      ArrayList<String> details = new ArrayList<>();
      String qualifierType;

      String qualifierProtocol = null;
      String sourceAddress = null;
      String destinationAddress = null;
      String sourcePort = null;
      String destinationPort = null;
      String vlan = null;

      // Null for any qualifier that is not MAC, system traffic or IP.
      qualifierType = getQualifierType(qualifier);

      if (qualifier instanceof SystemTrafficQualifier) {
         String systemTrafficType = getLocalizedSystemTrafficTypeExpression(
               ((SystemTrafficQualifier) qualifier).typeOfSystemTraffic);
         if (systemTrafficType != null) {
            // The traffic type joins the type as one part, so type T and traffic S become
            // "T,&emsp;S". When the traffic type is not recognized, only T is shown.
            qualifierType += DIVIDER + systemTrafficType;
         }
      } else {
         qualifierProtocol = getLocalizedQualifierProtocol(qualifier);
         if (qualifier instanceof IpQualifier) {
            IpQualifier ipQualifier = (IpQualifier) qualifier;
            sourceAddress = getFormattedIpAddress(ipQualifier.sourceAddress);
            destinationAddress = getFormattedIpAddress(ipQualifier.destinationAddress);
            // getFormattedPort returns null unless the protocol is a non-negated TCP or UDP, so
            // ports on any other protocol never appear.
            destinationPort = getFormattedPort(ipQualifier.destinationIpPort, ipQualifier.protocol);
            sourcePort = getFormattedPort(ipQualifier.sourceIpPort, ipQualifier.protocol);
         } else if (qualifier instanceof MacQualifier) {
            MacQualifier macQualifier = (MacQualifier) qualifier;
            sourceAddress = getFormattedMacAddress(macQualifier.sourceAddress);
            destinationAddress = getFormattedMacAddress(macQualifier.destinationAddress);
            // Only MAC qualifiers can add a VLAN part.
            vlan = getLocalizedVlan(macQualifier.vlanId);
         }
      }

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

      // Joins the entries without a trailing divider, so ["A","B","C"] becomes
      // "A,&emsp;B,&emsp;C". A qualifier of an unrecognized type produces no entries and returns
      // null.
      if (!details.isEmpty()) {
         for (int i = 0; i < details.size() - 1; i++) {
            qualifierDetailsBuilder.append(details.get(i));
            qualifierDetailsBuilder.append(DIVIDER);
         }
         qualifierDetailsBuilder.append(details.get(details.size() - 1));
         return qualifierDetailsBuilder.toString();
      }
      return null;
   }

   /**
    * Null for a null qualifier or one of any other type. These strings are also the prefixes that
    * getTrafficQualifierTypeLabels matches on.
    */
   public static String getQualifierType(Qualifier qualifier) {
      String qualifierType = null;
      if (qualifier == null) {
         return qualifierType;
      }
      if (qualifier instanceof MacQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.mac");
      }
      if (qualifier instanceof SystemTrafficQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.infrastructureTraffic");
      }
      if (qualifier instanceof IpQualifier) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.ip");
      }
      return qualifierType;
   }

   /**
    * Only MAC and IP qualifiers have a protocol part. System traffic qualifiers and others give
    * null.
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
    * A missing protocol or value shows as "any". Otherwise the value becomes four-digit hex, so
    * 255 gives "00FF". The three known EtherTypes swap that for their named format. Negation wraps
    * whichever text was chosen.
    */
   public static String getLocalizedMacProtocol(MacQualifier macQualifier) {
      String localizedMacProtocol;
      if (macQualifier == null) {
         return null;
      }
      IntExpression macProtocol = macQualifier.protocol;
      if (macProtocol == null || macProtocol.value == null) {
         localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.any");
      } else {
         // The hex text is set before the switch so that values with no case, which fall to
         // default, keep it.
         localizedMacProtocol = getHexRepresentation(macProtocol.value);
         switch (macProtocol.value) {
         case IPV4_PROTOCOL_HEX_VALUE:
            localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.ipv4Format",
                  getHexRepresentation(IPV4_PROTOCOL_HEX_VALUE));
            break;
         case IPV6_PROTOCOL_HEX_VALUE:
            localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.ipv6Format",
                  getHexRepresentation(IPV6_PROTOCOL_HEX_VALUE));
            break;
         case ARP_PROTOCOL_HEX_VALUE:
            localizedMacProtocol = NetworkStringUtil.getString("trafficFilter.rulesList.arpFormat",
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
    * Works like getLocalizedMacProtocol but uses decimal. For example, 6 gives the TCP format with
    * "6", an unnamed value such as 99 gives "99", and a negated value wraps either result.
    */
   public static String getLocalizedIpProtocol(IpQualifier ipQualifier) {
      if (ipQualifier == null) {
         return null;
      }

      IntExpression ipProtocol = ipQualifier.protocol;
      if (ipProtocol == null || ipProtocol.value == null) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.any");
      }

      String ipProtocolString = ipProtocol.value.toString();

      switch (ipProtocol.value) {
      case ICMP_PROTOCOL_VALUE:
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.icmp", String.valueOf(ICMP_PROTOCOL_VALUE));
         break;
      case ICMP6_PROTOCOL_VALUE:
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.icmp6", String.valueOf(ICMP6_PROTOCOL_VALUE));
         break;
      case TCP_PROTOCOL_VALUE:
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.tcp", String.valueOf(TCP_PROTOCOL_VALUE));
         break;
      case UDP_PROTOCOL_VALUE:
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.udp", String.valueOf(UDP_PROTOCOL_VALUE));
         break;
      default:
      }

      if (isExpressionNegated(ipProtocol)) {
         ipProtocolString = NetworkStringUtil.getString("trafficFilter.rulesList.negatedProtocol", ipProtocolString);
      }
      return ipProtocolString;
   }

   /**
    * Null gives null. Otherwise the value is shown in decimal, wrapped in the negated format when
    * negate is set. A non-null expression needs a non-null value.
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
    * Null when the expression is null, its value is empty, or the type is not recognized. Negation
    * is applied only once a localized type was found.
    */
   public static String getLocalizedSystemTrafficTypeExpression(StringExpression systemTrafficExpression) {
      String trafficTypeString = null;

      if (systemTrafficExpression != null && StringUtils.isNotEmpty(systemTrafficExpression.value)) {
         trafficTypeString = getLocalizedSystemTrafficType(systemTrafficExpression.value);
         if (isExpressionNegated(systemTrafficExpression) && StringUtils.isNotEmpty(trafficTypeString)) {
            trafficTypeString = NetworkStringUtil.getString("trafficFilter.rulesList.negatedInfrastructureTraffic",
                  trafficTypeString);
         }
      }
      return trafficTypeString;
   }

   /**
    * Compares the string with HostInfrastructureTrafficClass constant names. A name not listed
    * here gives null, so the qualifier then shows only its type.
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
    * Null needs no separate check: isExpressionNegated accepts null, and both instanceof tests
    * fail for it, so null comes back.
    */
   public static String getFormattedIpAddress(IpAddress ipAddress) {
      String resultAddress = null;
      boolean isNegated = isExpressionNegated(ipAddress);

      if (ipAddress instanceof SingleIp) {
         SingleIp singleIp = (SingleIp) ipAddress;
         resultAddress = StringUtils.isNotEmpty(singleIp.address) ? singleIp.address : null;
         if (isNegated && StringUtils.isNotEmpty(resultAddress)) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.negatedAddress", resultAddress);
         }
      } else if (ipAddress instanceof IpRange) {
         IpRange ipRange = (IpRange) ipAddress;
         if (StringUtils.contains(ipRange.addressPrefix, IPV6_ADDRESS_GROUP_SEPARATOR) &&
               Integer.valueOf(ANY_IP_PREFIX).equals(ipRange.prefixLength) && !isNegated) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.any.ipv6");
         } else if (IpUtil.isIpv4Valid(ipRange.addressPrefix) &&
               Integer.valueOf(ANY_IP_PREFIX).equals(ipRange.prefixLength) && !isNegated) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.any.ipv4");
         } else if (ipRange.addressPrefix != null && ipRange.prefixLength != null) {
            String addressFormat = isNegated ? "trafficFilter.rulesList.negatedWildcard"
                  : "trafficFilter.rulesList.matchesWildcard";
            resultAddress = NetworkStringUtil.getString(addressFormat,
                  ipRange.addressPrefix, ipRange.prefixLength.toString());
         }
      }
      return resultAddress;
   }

   /**
    * A SingleMac with an empty address comes back as an empty string, not null, and is not
    * negated. A MacRange shows its mask in the wildcard format, or just its address when there is
    * no mask.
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
         if (isNegated && StringUtils.isNotEmpty(resultAddress)) {
            resultAddress = NetworkStringUtil.getString("trafficFilter.rulesList.negatedAddress", resultAddress);
         }
      } else if (macAddress instanceof MacRange) {
         MacRange macRange = (MacRange) macAddress;
         // A range with an empty address gives null, whatever its mask.
         if (StringUtils.isNotEmpty(macRange.address)) {
            if (StringUtils.isNotEmpty(macRange.mask)) {
               String wildcardFormat = isNegated ? "trafficFilter.rulesList.negatedWildcard"
                     : "trafficFilter.rulesList.matchesWildcard";
               resultAddress = NetworkStringUtil.getString(wildcardFormat,
                     macRange.address, macRange.mask);
            } else {
               resultAddress = isNegated ? NetworkStringUtil.getString(
                     "trafficFilter.rulesList.negatedAddress", macRange.address) : macRange.address;
            }
         }
      }
      return resultAddress;
   }

   /**
    * The protocol is checked before the port type, so a non-TCP/UDP or negated protocol gives null
    * for any port. A null port also gives null. For example, a negated range from 80 to 90 gives
    * the negated range format with "80" and "90".
    */
   public static String getFormattedPort(IpPort port, IntExpression protocol) {
      String resultPort = null;
      boolean isTcpOrUdp = isTcpOrUdpProtocolExpression(protocol);
      boolean isNegated = isExpressionNegated(port);

      if (!isTcpOrUdp) {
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
         String rangeFormat = isNegated ? "trafficFilter.rulesList.negatedPortRange"
               : "trafficFilter.rulesList.portRangeFormat";
         resultPort = NetworkStringUtil.getString(rangeFormat,
               Integer.toString(portRange.startPortNumber), Integer.toString(portRange.endPortNumber));
      }
      return resultPort;
   }

   /**
    * A negated TCP or UDP protocol does not count here, so ports are hidden when the protocol is
    * only "not TCP" or "not UDP".
    */
   private static boolean isTcpOrUdpProtocolExpression(IntExpression protocol) {
      return protocol != null && protocol.value != null && !isExpressionNegated(protocol)
            && (protocol.value == TCP_PROTOCOL_VALUE || protocol.value == UDP_PROTOCOL_VALUE);
   }

   /**
    * Accepts null expressions and a null negate flag, treating both as not negated.
    */
   private static boolean isExpressionNegated(NegatableExpression expression) {
      return expression != null && expression.negate != null && expression.negate;
   }

   /**
    * Used to get a fixed length 4 representation of hex strings in rule details.
    *
    * @param value
    *      The hex value to be converted
    * @return
    *      The String representation of the hex value
    */
   public static String getHexRepresentation(Integer value) {
      if (value == null) {
         return NetworkStringUtil.getString("trafficFilter.rulesList.noData");
      }

      // Values below 0x1000 are padded to four digits, so 0x800 becomes "0800" and 0x86dd becomes
      // "86DD". Nothing is truncated: values above 0xFFFF, and negative ones (eight digits in
      // two's complement), come back longer than four characters.
      String hexValue = Integer.toHexString(value).toUpperCase();
      while (hexValue.length() < 4) {
         hexValue = "0" + hexValue;
      }
      return hexValue;
   }
}
