/*
 * Converts a port group traffic rule model into a TrafficRule binding object. createTrafficRule
 * copies key, sequence, direction and name, builds the action from the action string and tag
 * settings, and builds qualifiers through getRuleQualifiers, which calls the IP, MAC and system
 * builders for each enabled sub-model. Those builders turn integer operation codes into binding
 * expressions with a negate flag. They parse text fields leniently, so unparsable numbers become
 * 0. A separate helper proposes the next rule sequence number from existing rules. All members are
 * static and no state is kept.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl;

import com.vmware.vim.binding.vim.IntExpression;
import com.vmware.vim.binding.vim.IpAddress;
import com.vmware.vim.binding.vim.IpRange;
import com.vmware.vim.binding.vim.MacAddress;
import com.vmware.vim.binding.vim.MacRange;
import com.vmware.vim.binding.vim.SingleIp;
import com.vmware.vim.binding.vim.SingleMac;
import com.vmware.vim.binding.vim.StringExpression;
import com.vmware.vim.binding.vim.dvs.TrafficRule;
import com.vmware.vim.binding.vim.dvs.TrafficRule.AcceptAction;
import com.vmware.vim.binding.vim.dvs.TrafficRule.Action;
import com.vmware.vim.binding.vim.dvs.TrafficRule.DropAction;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpPort;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpPortRange;
import com.vmware.vim.binding.vim.dvs.TrafficRule.IpQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.MacQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.Qualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.SingleIpPort;
import com.vmware.vim.binding.vim.dvs.TrafficRule.SystemTrafficQualifier;
import com.vmware.vim.binding.vim.dvs.TrafficRule.UpdateTagAction;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgIpAddressModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgIpQualifierModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgMacAddressModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgMacQualifierModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgPortModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgProtocolModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgSystemQualifierModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Creates DVPG traffic rules
 */
public class DvpgTrafficRuleBuilder {

   /**
    * Gap added above the highest existing sequence number; also the number returned when there are
    * no rules.
    */
   private static final int SEQUENCE_NUMBER_RANGE = 10;

   private static final String ALLOW = "allow";

   private static final String DROP = "drop";

   private static final String TAG = "tag";

   /**
    * Operation codes shared by the protocol, port, VLAN, address and system models; each builder
    * checks only the subset it supports.
    */
   private static final int ANY = 0;

   private static final int IS = 1;

   private static final int IS_NOT = 2;

   private static final int IN_RANGE = 3;

   private static final int NOT_IN_RANGE = 4;

   private static final int MATCHES = 5;

   private static final int DOES_NOT_MATCH = 6;

   /**
    * IP protocol numbers for TCP and UDP; only these two make getIpQualifier fill in ports.
    */
   private static final int TCP_PROTOCOL_VALUE = 6;

   private static final int UDP_PROTOCOL_VALUE = 17;

   /**
    * Protocol type meaning the number is taken from the customValue text.
    */
   private static final int CUSTOM_PROTOCOL_VALUE = 0;

   private static final String IPV4 = "ipv4";

   private static final String MIXED = "mixed";

   /**
    * Used with ANY_IPV4_ADDRESS or ANY_IPV6_ADDRESS to build the range returned for an ANY address
    * operation on a single address family.
    */
   private static final int ANY_IP_PREFIX = 0;

   private static final String ANY_IPV4_ADDRESS = "255.255.255.255";

   private static final String ANY_IPV6_ADDRESS = "::";

   public static TrafficRule createTrafficRule(DvpgTrafficRuleModel ruleModel) {
      // A null model yields a null rule rather than an empty one.
      if (ruleModel == null) {
         return null;
      }

      TrafficRule rule = new TrafficRule();
      rule.key = ruleModel.key;
      rule.sequence = ruleModel.sequence;
      rule.action = getRuleAction(ruleModel.action, ruleModel.qosTagSelected, ruleModel.qosTagValue,
            ruleModel.dscpTagSelected, ruleModel.dscpTagValue);
      rule.direction = ruleModel.direction;
      // The rule's description takes the model's name.
      rule.description = ruleModel.name;
      rule.qualifier = getRuleQualifiers(ruleModel.ipQualifierModel, ruleModel.macQualifierModel,
            ruleModel.systemQualifierModel);
      return rule;
   }

   public static Action getRuleAction(String action, boolean qosTagSelected, String qosTagValue, boolean dscpTagSelected,
         String dscpTagValue) {
      // A null or empty action gives no action; so does any string other than the three cases
      // below.
      if (StringUtils.isEmpty(action)) {
         return null;
      }

      switch (action) {
         case ALLOW:
            return new AcceptAction();

         case DROP:
            return new DropAction();

         case TAG:
            UpdateTagAction updateTagAction = new UpdateTagAction();

            // An unselected tag stays unset; a selected tag that fails to parse becomes 0, e.g.
            // "46" gives 46 and "abc" gives 0.
            if (qosTagSelected) {
               updateTagAction.qosTag = tryParseToInt(qosTagValue, 0);
            }

            if (dscpTagSelected) {
               updateTagAction.dscpTag = tryParseToInt(dscpTagValue, 0);
            }

            return updateTagAction;
      }

      return null;
   }

   public static Qualifier[] getRuleQualifiers(DvpgIpQualifierModel ipQualifierModel,
         DvpgMacQualifierModel macQualifierModel, DvpgSystemQualifierModel systemQualifierModel) {
      // Qualifiers are added in IP, MAC, system order; null or disabled sub-models are skipped, so
      // the array may be empty.
      List<Qualifier> qualifiers = new ArrayList<Qualifier>();

      if (ipQualifierModel != null && ipQualifierModel.enableIpQualifier) {
         IpQualifier ipQualifier = getIpQualifier(ipQualifierModel);
         qualifiers.add(ipQualifier);
      }

      if (macQualifierModel != null && macQualifierModel.enableMacQualifier) {
         MacQualifier macQualifier = getMacQualifier(macQualifierModel);
         qualifiers.add(macQualifier);
      }

      if (systemQualifierModel != null && systemQualifierModel.enableSystemQualifier) {
         SystemTrafficQualifier systemQualifier = getSystemQualifier(systemQualifierModel);
         qualifiers.add(systemQualifier);
      }

      return qualifiers.toArray(new Qualifier[qualifiers.size()]);
   }

   public static IpQualifier getIpQualifier(DvpgIpQualifierModel ipQualifierModel) {
      if (ipQualifierModel == null) {
         return null;
      }

      IpQualifier ipQualifier = new IpQualifier();
      // The protocol expression is null when the operation is ANY.
      ipQualifier.protocol = getQualifierProtocol(ipQualifierModel.protocol, false);

      // The protocol sub-model must be non-null here. Ports are set only for type 6 or 17; any
      // other type, including custom, leaves both ports null.
      if (ipQualifierModel.protocol.type == TCP_PROTOCOL_VALUE || ipQualifierModel.protocol.type == UDP_PROTOCOL_VALUE) {
         ipQualifier.sourceIpPort = getIpPort(ipQualifierModel.sourcePort);
         ipQualifier.destinationIpPort = getIpPort(ipQualifierModel.destinationPort);
      }

      ipQualifier.sourceAddress = getIpAddress(ipQualifierModel.sourceIpAddress);
      ipQualifier.destinationAddress = getIpAddress(ipQualifierModel.destinationIpAddress);
      return ipQualifier;
   }

   public static MacQualifier getMacQualifier(DvpgMacQualifierModel macQualifierModel) {
      if (macQualifierModel == null) {
         return null;
      }

      MacQualifier macQualifier = new MacQualifier();
      // MAC protocols take their custom value as hexadecimal, IP protocols as decimal.
      macQualifier.protocol = getQualifierProtocol(macQualifierModel.protocol, true);
      macQualifier.vlanId = getVlanId(macQualifierModel.vlanOperation, macQualifierModel.vlanId);
      macQualifier.sourceAddress = getMacAddress(macQualifierModel.sourceMacAddress);
      macQualifier.destinationAddress = getMacAddress(macQualifierModel.destinationMacAddress);
      return macQualifier;
   }

   public static SystemTrafficQualifier getSystemQualifier(DvpgSystemQualifierModel systemQualifierModel) {
      if (systemQualifierModel == null) {
         return null;
      }

      SystemTrafficQualifier systemQualifier = new SystemTrafficQualifier();
      systemQualifier.typeOfSystemTraffic = new StringExpression();
      systemQualifier.typeOfSystemTraffic.value = systemQualifierModel.trafficType;
      // Only IS_NOT negates; any other code, ANY included, gives a positive match on trafficType.
      systemQualifier.typeOfSystemTraffic.negate = systemQualifierModel.trafficOperation == IS_NOT;
      return systemQualifier;
   }

   public static IntExpression getQualifierProtocol(DvpgProtocolModel protocolModel, boolean isHexValue) {
      // A missing model or ANY means no protocol constraint.
      if (protocolModel == null || protocolModel.operation == ANY) {
         return null;
      }

      IntExpression protocol = new IntExpression();
      protocol.negate = protocolModel.operation == IS_NOT;
      // For the custom type, customValue is parsed as hex for MAC ("800" gives 2048) or decimal
      // for IP ("800" gives 800). Empty or unparsable text gives 0. Otherwise the type number is
      // used as is, e.g. 17.
      protocol.value = protocolModel.type == CUSTOM_PROTOCOL_VALUE ?
            ObjectUtils.defaultIfNull(convertStringToInteger(protocolModel.customValue, isHexValue), 0).intValue()
            : protocolModel.type;
      return protocol;
   }

   public static IntExpression getVlanId(int vlanOperation, String vlanId) {
      // Only ANY returns null; IS_NOT negates, and every other code yields a positive match. An
      // unparsable id becomes 0.
      if (vlanOperation == ANY) {
         return null;
      }

      IntExpression vlan = new IntExpression();
      vlan.negate = vlanOperation == IS_NOT;
      vlan.value = tryParseToInt(vlanId, 0);
      return vlan;
   }

   public static IpPort getIpPort(DvpgPortModel portModel) {
      if (portModel == null || portModel.operation == ANY) {
         return null;
      }

      // Example: IS_NOT with port "22" gives a negated SingleIpPort of 22; an unparsable port
      // becomes 0.
      if (portModel.operation == IS || portModel.operation == IS_NOT) {
         SingleIpPort port = new SingleIpPort();
         port.portNumber = tryParseToInt(portModel.port, 0);
         port.negate = portModel.operation == IS_NOT;
         return port;
      }

      // Example: IN_RANGE with "1000" and "2000" gives a range from 1000 to 2000, not negated. The
      // bounds are neither ordered nor checked.
      if (portModel.operation == IN_RANGE || portModel.operation == NOT_IN_RANGE) {
         IpPortRange portRange = new IpPortRange();
         portRange.startPortNumber = tryParseToInt(portModel.port, 0);
         portRange.endPortNumber = tryParseToInt(portModel.portRangeEnd, 0);
         portRange.negate = portModel.operation == NOT_IN_RANGE;
         return portRange;
      }

      // MATCHES, DOES_NOT_MATCH and unknown codes have no port form and give null.
      return null;
   }

   public static IpAddress getIpAddress(DvpgIpAddressModel ipAddressModel) {
      // ANY over the mixed family means no address constraint; for ANY, ipAddressType must be
      // non-null.
      if (ipAddressModel == null ||
            ipAddressModel.operation == ANY && ipAddressModel.ipAddressType.equals(MIXED)) {
         return null;
      }

      if (ipAddressModel.operation == ANY) {
         IpRange ipRange = new IpRange();
         ipRange.prefixLength = ANY_IP_PREFIX;
         // Any type other than ipv4 gets the IPv6 form.
         ipRange.addressPrefix = ipAddressModel.ipAddressType.equals(IPV4) ?
               ANY_IPV4_ADDRESS : ANY_IPV6_ADDRESS;
         return ipRange;
      }

      if (ipAddressModel.operation == IS || ipAddressModel.operation == IS_NOT) {
         SingleIp singleIp = new SingleIp();
         // The address is trimmed; ipAddress must be non-null for IS, IS_NOT, MATCHES and
         // DOES_NOT_MATCH.
         singleIp.address = ipAddressModel.ipAddress.trim();
         singleIp.negate = ipAddressModel.operation == IS_NOT;
         return singleIp;
      }

      if (ipAddressModel.operation == MATCHES || ipAddressModel.operation == DOES_NOT_MATCH) {
         IpRange ipRange = new IpRange();
         ipRange.addressPrefix = ipAddressModel.ipAddress.trim();
         ipRange.prefixLength = tryParseToInt(ipAddressModel.prefixLength, 0);
         ipRange.negate = ipAddressModel.operation == DOES_NOT_MATCH;
         return ipRange;
      }

      // IN_RANGE and NOT_IN_RANGE have no address form and give null.
      return null;
   }

   public static MacAddress getMacAddress(DvpgMacAddressModel macAddressModel) {
      if (macAddressModel == null || macAddressModel.operation == ANY) {
         return null;
      }

      if (macAddressModel.operation == IS || macAddressModel.operation == IS_NOT) {
         SingleMac singleMac = new SingleMac();
         // The address is trimmed, so macAddress must be non-null for every operation except ANY.
         singleMac.address = macAddressModel.macAddress.trim();
         singleMac.negate = macAddressModel.operation == IS_NOT;
         return singleMac;
      }

      if (macAddressModel.operation == MATCHES || macAddressModel.operation == DOES_NOT_MATCH) {
         MacRange portRange = new MacRange();
         portRange.address = macAddressModel.macAddress.trim();
         // The wildcard mask is also trimmed and must be non-null for the match operations.
         portRange.mask = macAddressModel.wildcardMask.trim();
         portRange.negate = macAddressModel.operation == DOES_NOT_MATCH;
         return portRange;
      }

      // Range operations and unknown codes give null.
      return null;
   }

   public static int getNextAvailableSequenceNumber(TrafficRule[] trafficRules) {
      int sequenceNumber = 0;

      // If there are no traffic rules, we can use the default number range, else we have to find out
      // the maximum allowed
      if (ArrayUtils.isEmpty(trafficRules)) {
         // A null or empty array gives 10.
         return SEQUENCE_NUMBER_RANGE;
      }

      for (TrafficRule rule : trafficRules) {
         // Each rule's sequence must be non-null. Rules with sequences of 0 or less never raise
         // the maximum. Example: sequences 10, 30, 20 give 30 + 10 = 40.
         if (rule.sequence.intValue() > sequenceNumber) {
            sequenceNumber = rule.sequence;
         }
      }

      return sequenceNumber + SEQUENCE_NUMBER_RANGE;
   }

   private static Integer convertStringToInteger(String value, boolean isHexValue) {
      // Empty or null text gives null, so getQualifierProtocol's default of 0 applies.
      if (StringUtils.isEmpty(value)) {
         return null;
      }

      if (isHexValue) {
         return tryParseToInt(value, null, 16);
      }

      return tryParseToInt(value);
   }

   /**
    * Integer.parseInt throws NumberFormatException for null as well as malformed text, so both
    * return defaultValue.
    */
   private static Integer tryParseToInt(String text, Integer defaultValue, int radix) {
      try {
         return Integer.parseInt(text, radix);
      } catch (NumberFormatException ex) {
         return defaultValue;
      }
   }

   private static Integer tryParseToInt(String text, Integer defaultValue) {
      return tryParseToInt(text, defaultValue, 10);
   }

   private static Integer tryParseToInt(String text) {
      return tryParseToInt(text, null, 10);
   }

}
