/*
 * Converts a distributed port group's traffic filter policy, as given by the vSphere API bindings,
 * into flat UI model objects. getTrafficRuleModelByKey finds the generic filter config through
 * getGenericFilterConfig, looks up one rule by key and passes it to createTrafficRuleModel. That
 * method maps the action, then picks the first IP, MAC and system traffic qualifier and hands each
 * to its own builder. Those builders call the protocol, port, IP address and MAC address helpers,
 * which encode each match as one of the operation codes below and render numbers as strings. All
 * methods are static and share no state, and missing input yields either null or a model whose
 * operation is ANY.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl;

import com.vmware.vim.binding.vim.IntExpression;
import com.vmware.vim.binding.vim.IpAddress;
import com.vmware.vim.binding.vim.IpRange;
import com.vmware.vim.binding.vim.MacAddress;
import com.vmware.vim.binding.vim.MacRange;
import com.vmware.vim.binding.vim.SingleIp;
import com.vmware.vim.binding.vim.SingleMac;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DvpgTrafficRuleModelBuilder {

   /**
    * Action names that getRuleAction returns for the model's action field.
    */
   public static final String TAG = "tag";
   public static final String ALLOW = "allow";
   public static final String DROP = "drop";

   /**
    * Operation codes stored in the models' operation fields; the negated forms IS_NOT,
    * NOT_IN_RANGE and DOES_NOT_MATCH are chosen only when the API expression's negate flag is
    * true.
    */
   public static final int ANY = 0;
   public static final int IS = 1;
   public static final int IS_NOT = 2;
   public static final int IN_RANGE = 3;
   public static final int NOT_IN_RANGE = 4;
   public static final int MATCHES = 5;
   public static final int DOES_NOT_MATCH = 6;

   /**
    * IP protocol numbers the IP qualifier recognises by name; any other number maps to
    * CUSTOM_PROTOCOL_VALUE and its raw value goes into customValue.
    */
   public static final int TCP_PROTOCOL_VALUE = 6;
   public static final int UDP_PROTOCOL_VALUE = 17;
   public static final int ICMP_PROTOCOL_VALUE = 1;
   public static final int ICMP6_PROTOCOL_VALUE = 58;
   public static final int CUSTOM_PROTOCOL_VALUE = 0;

   /**
    * EtherType values recognised for MAC qualifiers when getProtocolTypeCode runs in hex mode.
    */
   public static final int IPV4_PROTOCOL_HEX_VALUE = 0x0800;
   public static final int IPV6_PROTOCOL_HEX_VALUE = 0x86dd;
   public static final int ARP_PROTOCOL_HEX_VALUE = 0x0806;

   /**
    * ipAddressType values; getIpAddressModel starts every address as MIXED and narrows it only for
    * a prefix-length-0 range.
    */
   public static final String IPV4 = "ipv4";
   public static final String IPV6 = "ipv6";
   public static final String MIXED = "mixed";

   /**
    * A range with prefix length 0 is read as "any"; its address prefix, compared with these two
    * strings, decides whether the type becomes IPV4 or IPV6.
    */
   public static final int ANY_IP_PREFIX = 0;
   public static final String ANY_IPV4_ADDRESS = "255.255.255.255";
   public static final String ANY_IPV6_ADDRESS = "::";

   /**
    * Returns null when the key is empty, the policy or its config array is missing, no generic
    * config exists, its ruleset or rule array is null, or no rule matches; otherwise returns the
    * matching rule converted by createTrafficRuleModel.
    */
   public static DvpgTrafficRuleModel getTrafficRuleModelByKey(
         FilterPolicy filterPolicy, String ruleKey) {

      if(StringUtils.isEmpty(ruleKey)||
            filterPolicy == null ||
            ArrayUtils.isEmpty(filterPolicy.filterConfig)) {
         return null;
      }

      TrafficFilterConfig trafficFilterConfigObject = getGenericFilterConfig(filterPolicy);
      if(trafficFilterConfigObject == null || trafficFilterConfigObject.trafficRuleset == null ||
            trafficFilterConfigObject.trafficRuleset.rules == null) {
         return null;
      }

      TrafficRule trafficRule = null;
      for(TrafficRule rule : trafficFilterConfigObject.trafficRuleset.rules) {
         // The first rule whose key equals ruleKey wins, so any later rule with the same key is
         // ignored.
         if(rule.key.equals(ruleKey)) {
            trafficRule = rule;
            break;
         }
      }

      if(trafficRule == null) {
         return null;
      }

      return createTrafficRuleModel(trafficRule);
   }

   /**
    * Picks the first filterConfig entry whose agentName is exactly "dvfilter-generic-vmware";
    * returns null if the policy is null, has no configs, or no entry matches.
    */
   public static TrafficFilterConfig getGenericFilterConfig(
         FilterPolicy filterPolicy) {

      if (filterPolicy == null || ArrayUtils.isEmpty(filterPolicy.filterConfig)) {
         return null;
      }

      int genericFilterConfigIndex = -1;

      for (int i = 0; i < filterPolicy.filterConfig.length; i++) {
         if (filterPolicy.filterConfig[i].agentName.equals("dvfilter-generic-vmware")) {
            genericFilterConfigIndex = i;
            break;
         }
      }

      if (genericFilterConfigIndex < 0) {
         return null;
      }

      // The runtime cast throws ClassCastException if the matching entry is not a
      // TrafficFilterConfig.
      return (TrafficFilterConfig)(Object)filterPolicy.filterConfig[genericFilterConfigIndex];
   }

   /**
    * Copies key, sequence, direction and the description (as name) straight across; tag fields are
    * filled only for an UpdateTagAction.
    */
   public static DvpgTrafficRuleModel createTrafficRuleModel(TrafficRule trafficRule) {
      if(trafficRule == null) {
         return null;
      }

      DvpgTrafficRuleModel ruleModel = new DvpgTrafficRuleModel();
      ruleModel.key = trafficRule.key;
      ruleModel.sequence = trafficRule.sequence;
      ruleModel.name = trafficRule.description;
      ruleModel.direction = trafficRule.direction;
      ruleModel.action = getRuleAction(trafficRule.action);

      if(trafficRule.action instanceof UpdateTagAction) {
         UpdateTagAction updateTagAction = (UpdateTagAction)trafficRule.action;
         // Each tag is optional, so its selected flag and value are set only when that tag is
         // present; the value is the tag's toString() text.
         if(updateTagAction.qosTag != null) {
            ruleModel.qosTagSelected = true;
            ruleModel.qosTagValue = updateTagAction.qosTag.toString();
         }
         if(updateTagAction.dscpTag != null) {
            ruleModel.dscpTagSelected = true;
            ruleModel.dscpTagValue = updateTagAction.dscpTag.toString();
         }
      }

      // Get all of the qualifiers for the rule
      IpQualifier ipQualifier = (IpQualifier)getQualifierByType(trafficRule.qualifier, IpQualifier.class);
      MacQualifier macQualifier = (MacQualifier)getQualifierByType(trafficRule.qualifier, MacQualifier.class);
      SystemTrafficQualifier systemQualifier = (SystemTrafficQualifier)getQualifierByType(trafficRule.qualifier, SystemTrafficQualifier.class);

      // Each qualifier model is null when the rule has no qualifier of that kind, so a rule with
      // only a MAC qualifier yields null ipQualifierModel and systemQualifierModel.
      ruleModel.ipQualifierModel = getIpQualifierModel(ipQualifier);
      ruleModel.macQualifierModel = getMacQualifierModel(macQualifier);
      ruleModel.systemQualifierModel = getSystemQualifierModel(systemQualifier);

      return ruleModel;
   }

   /**
    * Maps the action subtype to ALLOW, DROP or TAG; returns null for a null action or any other
    * subtype.
    */
   public static String getRuleAction(Action action) {
      if(action == null) {
         return null;
      }

      if(action instanceof AcceptAction) {
         return ALLOW;
      }

      if(action instanceof DropAction) {
         return DROP;
      }

      if(action instanceof UpdateTagAction) {
         return TAG;
      }

      return null;
   }

   /**
    * Returns null for a null qualifier; otherwise the protocol is read in decimal mode, since the
    * IP qualifier holds IP protocol numbers rather than EtherTypes.
    */
   public static DvpgIpQualifierModel getIpQualifierModel(IpQualifier ipQualifier) {
      if(ipQualifier == null) {
         return null;
      }

      DvpgIpQualifierModel ipQualifierModel = new DvpgIpQualifierModel();
      ipQualifierModel.enableIpQualifier = true;
      ipQualifierModel.protocol = getQualifierProtocolModel(ipQualifier.protocol, false);
      // Ports are read only when the raw protocol value is TCP or UDP, whatever its negate flag,
      // so "is not TCP" still fills both ports; for other protocols the port fields keep the
      // model's defaults.
      if(ipQualifier.protocol != null &&
            (ipQualifier.protocol.value == TCP_PROTOCOL_VALUE ||
             ipQualifier.protocol.value == UDP_PROTOCOL_VALUE)) {
         ipQualifierModel.sourcePort = getIpPortModel(ipQualifier.sourceIpPort);
         ipQualifierModel.destinationPort = getIpPortModel(ipQualifier.destinationIpPort);
      }
      ipQualifierModel.sourceIpAddress = getIpAddressModel(ipQualifier.sourceAddress);
      ipQualifierModel.destinationIpAddress = getIpAddressModel(ipQualifier.destinationAddress);

      return ipQualifierModel;
   }

   public static DvpgMacQualifierModel getMacQualifierModel(MacQualifier macQualifier) {
      if(macQualifier == null) {
         return null;
      }

      DvpgMacQualifierModel macQualifierModel = new DvpgMacQualifierModel();
      macQualifierModel.enableMacQualifier = true;
      // Hex mode makes known EtherTypes keep their value and renders custom ones as padded hex
      // text.
      macQualifierModel.protocol = getQualifierProtocolModel(macQualifier.protocol, true);

      // A missing VLAN expression means ANY; a present expression with a null value still sets IS
      // or IS_NOT but leaves vlanId unset.
      if(macQualifier.vlanId == null) {
         macQualifierModel.vlanOperation = ANY;
      } else {
         macQualifierModel.vlanOperation = macQualifier.vlanId.negate != null && macQualifier.vlanId.negate.booleanValue() ?
               IS_NOT : IS;
         if(macQualifier.vlanId.value != null) {
            macQualifierModel.vlanId = convertIntegerToString(macQualifier.vlanId.value, false);
         }
      }

      macQualifierModel.sourceMacAddress = getMacAddressModel(macQualifier.sourceAddress);
      macQualifierModel.destinationMacAddress = getMacAddressModel(macQualifier.destinationAddress);

      return macQualifierModel;
   }

   public static DvpgSystemQualifierModel getSystemQualifierModel(SystemTrafficQualifier systemQualifier) {
      if(systemQualifier == null) {
         return null;
      }

      DvpgSystemQualifierModel systemQualifierModel = new DvpgSystemQualifierModel();
      systemQualifierModel.enableSystemQualifier = true;

      // Unlike the VLAN case, a present expression with a null value falls back to operation 0,
      // which equals ANY, and trafficType stays unset.
      if(systemQualifier.typeOfSystemTraffic == null || systemQualifier.typeOfSystemTraffic.value == null) {
         systemQualifierModel.trafficOperation = 0;
      } else {
         systemQualifierModel.trafficOperation = systemQualifier.typeOfSystemTraffic.negate != null && systemQualifier.typeOfSystemTraffic.negate.booleanValue() ?
            IS_NOT : IS;
         systemQualifierModel.trafficType = systemQualifier.typeOfSystemTraffic.value;
      }

      return systemQualifierModel;
   }

   /**
    * Example in hex mode: 0x86dd gives type 0x86dd and no customValue, while 0x12 gives type 0 and
    * customValue "0012"; in decimal mode 47 gives type 0 and customValue "47".
    */
   public static DvpgProtocolModel getQualifierProtocolModel(IntExpression protocol, boolean hexValue) {
      DvpgProtocolModel protocolModel = new DvpgProtocolModel();
      if(protocol == null || protocol.value == null) {
         protocolModel.operation = ANY;
         // With no protocol, the type defaults to the IPv4 EtherType constant in both modes.
         protocolModel.type = IPV4_PROTOCOL_HEX_VALUE;
      } else {
         protocolModel.operation = protocol.negate != null && protocol.negate.booleanValue() ?
               IS_NOT : IS;
         protocolModel.type = getProtocolTypeCode(protocol.value, hexValue);

         // A protocol value of 0 also lands here, because CUSTOM_PROTOCOL_VALUE is 0, and is then
         // shown as its custom text.
         if(protocolModel.type == CUSTOM_PROTOCOL_VALUE && protocol != null) {
            protocolModel.customValue = convertIntegerToString(protocol.value, hexValue);
         }
      }

      return protocolModel;
   }

   /**
    * A null port gives ANY with no numbers. A single port gives IS or IS_NOT. A range gives
    * IN_RANGE or NOT_IN_RANGE with port holding the start, so 1000–2000 gives port "1000" and
    * portRangeEnd "2000"; any other subtype leaves the operation at the model default.
    */
   public static DvpgPortModel getIpPortModel(IpPort port) {
      DvpgPortModel portModel = new DvpgPortModel();

      if(port == null) {
         portModel.operation = ANY;
         return portModel;
      }

      if(port instanceof SingleIpPort) {
         SingleIpPort singlePort = (SingleIpPort)port;
         portModel.operation = singlePort.negate != null && singlePort.negate.booleanValue() ?
               IS_NOT : IS;
         portModel.port = convertIntegerToString(singlePort.portNumber, false);
      } else if (port instanceof IpPortRange) {
         IpPortRange portRange = (IpPortRange)port;
         portModel.operation = portRange.negate != null && portRange.negate.booleanValue() ?
               NOT_IN_RANGE : IN_RANGE;
         portModel.port = convertIntegerToString(portRange.startPortNumber, false);
         portModel.portRangeEnd = convertIntegerToString(portRange.endPortNumber, false);
      }

      return portModel;
   }

   public static DvpgIpAddressModel getIpAddressModel(IpAddress ipAddress) {
      DvpgIpAddressModel dvpgIpAddressModel = new DvpgIpAddressModel();
      dvpgIpAddressModel.ipAddressType = MIXED;

      if(ipAddress == null) {
         dvpgIpAddressModel.operation = ANY;
      }else if(ipAddress instanceof IpRange) {
         IpRange ipRange = (IpRange)ipAddress;

         // Prefix length 0 covers every address, so it becomes ANY and the prefix string only
         // selects the address family; an unrecognised prefix keeps MIXED.
         if(ipRange.prefixLength == ANY_IP_PREFIX) {
            // Any
            dvpgIpAddressModel.operation = ANY;

            if (ipRange.addressPrefix != null) {
               if (ipRange.addressPrefix.equals(ANY_IPV4_ADDRESS)) {
                  dvpgIpAddressModel.ipAddressType = IPV4;
               } else if (ipRange.addressPrefix.equals(ANY_IPV6_ADDRESS)) {
                  dvpgIpAddressModel.ipAddressType = IPV6;
               }
            }
         } else {
            // Matches
            dvpgIpAddressModel.operation = ipRange.negate != null && ipRange.negate.booleanValue() ?
                  DOES_NOT_MATCH : MATCHES;
            dvpgIpAddressModel.ipAddress = ipRange.addressPrefix;
            dvpgIpAddressModel.prefixLength = convertIntegerToString(ipRange.prefixLength, false);
         }
      }else if(ipAddress instanceof SingleIp) {
         SingleIp singleIp = (SingleIp)ipAddress;
         // A single IP becomes IS or IS_NOT, and ipAddress stays at the model default when the
         // address is null.
         dvpgIpAddressModel.operation = singleIp.negate != null && singleIp.negate.booleanValue() ?
               IS_NOT : IS;

         if(singleIp.address != null) {
            dvpgIpAddressModel.ipAddress = singleIp.address;
         }
      }

      return dvpgIpAddressModel;
   }

   /**
    * A null address gives ANY. A single MAC gives IS or IS_NOT with its address. A range gives
    * MATCHES or DOES_NOT_MATCH, with its mask copied into wildcardMask; any other subtype leaves
    * the operation unset.
    */
   public static DvpgMacAddressModel getMacAddressModel(MacAddress macAddress) {
      DvpgMacAddressModel macAddressModel = new DvpgMacAddressModel();

      if(macAddress == null) {
         macAddressModel.operation = ANY;
         return macAddressModel;
      }

      if(macAddress instanceof SingleMac) {
         SingleMac singleMac = (SingleMac)macAddress;
         macAddressModel.operation = singleMac.negate != null && singleMac.negate.booleanValue() ?
               IS_NOT : IS;
         macAddressModel.macAddress = singleMac.address;
      } else if(macAddress instanceof MacRange) {
         MacRange macRange = (MacRange)macAddress;
         macAddressModel.operation = macRange.negate != null && macRange.negate.booleanValue() ?
               DOES_NOT_MATCH : MATCHES;
         macAddressModel.macAddress = macRange.address;
         macAddressModel.wildcardMask = macRange.mask;
      }

      return macAddressModel;
   }


   /**
    * Returns the first element that is an instance of qualifierClass, subclasses included, so
    * later qualifiers of the same kind are ignored; returns null for a null or empty array or when
    * nothing matches.
    */
   private static Qualifier getQualifierByType(
         Qualifier[] qualifiers, Class<?> qualifierClass) {

      if(ArrayUtils.isEmpty(qualifiers)){
         return null;
      }

      for(Qualifier qualifier : qualifiers) {
         if(qualifierClass.isInstance(qualifier)) {
            return qualifier;
         }
      }

      return null;
   }

   /**
    * Returns the number itself only when it is a known code for the chosen mode, otherwise
    * CUSTOM_PROTOCOL_VALUE; in hex mode, for example, the value 6 counts as custom.
    */
   private static int getProtocolTypeCode(Integer protocolNumber, boolean hex) {
      if(protocolNumber == null) {
         return CUSTOM_PROTOCOL_VALUE;
      }

      if(hex == true) {
         switch(protocolNumber) {
         case IPV4_PROTOCOL_HEX_VALUE:
         case ARP_PROTOCOL_HEX_VALUE:
         case IPV6_PROTOCOL_HEX_VALUE:
            return protocolNumber.intValue();
         default:
            return CUSTOM_PROTOCOL_VALUE;
         }
      } else {
         switch(protocolNumber.intValue()) {
         case TCP_PROTOCOL_VALUE:
         case UDP_PROTOCOL_VALUE:
         case ICMP_PROTOCOL_VALUE:
         case ICMP6_PROTOCOL_VALUE:
            return protocolNumber.intValue();
         default:
            return CUSTOM_PROTOCOL_VALUE;
         }
      }
   }

   /**
    * Decimal mode is plain toString, so 80 gives "80". Hex mode gives uppercase hex padded to at
    * least four digits, so 2048 gives "0800" and 0x86dd gives "86DD". A negative value gives eight
    * digits, so -1 gives "FFFFFFFF".
    */
   private static String convertIntegerToString(Integer value, boolean hex) {
      if(value == null) {
         return null;
      }
      String result = null;

      if(hex == true) {
         result = Integer.toHexString(value.intValue());
         result = result.toUpperCase();

         // Pad hex values to four digits
         while(result.length() < 4) {
            result = "0" + result;
         }
      } else {
         result = value.toString();
      }

      return result;
   }

}
