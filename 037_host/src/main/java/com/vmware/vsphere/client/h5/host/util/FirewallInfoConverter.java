/*
 * Turns a host's firewall rulesets into one FirewallConnection per ruleset for the client. It adds
 * daemon running and required flags found by the ruleset's service key, and puts each connection
 * in a display group. Rule ports are split by direction and protocol, kept as raw sorted ranges
 * and as localized strings built from the host resource bundle. Everything is static and
 * stateless.
 */
package com.vmware.vsphere.client.h5.host.util;

import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.Ruleset;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.h5.host.model.FirewallConnection;
import com.vmware.vsphere.client.h5.host.model.FirewallConnectionDirectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class FirewallInfoConverter {

   /**
    * Bundle keys for format patterns filled through HostStringUtil.getString parameters.
    */
   private static final String PORT_RANGE_KEY = "firewallConnection.portRange";
   private static final String PORTS_WITH_PROTOCOL_KEY = "firewallConnection.portsWithProtocol";
   private static final String NETWORK_WITH_MASK_KEY = "firewallConnection.networkWithMask";
   private static final String DELIMITER_KEY = "firewallConnection.delimiter";

   private FirewallInfoConverter() {
   }

   /**
    * Convert FirewallInfo to array of FirewallConnection for easier processing at client side.
    */
   public static FirewallConnection[] toFirewallConnections(FirewallInfo firewallInfo,
         ServiceInfo serviceInfo) {
      // A null info or an empty ruleset array gives an empty array, never null.
      if (firewallInfo == null || ArrayUtils.isEmpty(firewallInfo.ruleset)) {
         return new FirewallConnection[0];
      }

      final Ruleset[] ruleset = firewallInfo.ruleset;
      // Result slot i matches ruleset i.
      FirewallConnection[] result = new FirewallConnection[ruleset.length];
      // Built once per call so each ruleset's service is found by key. A ruleset with no matching
      // service gets null.
      Map<String, Pair<Boolean, Boolean>> rulesetServiceInfos = getRulesetServiceInfo(serviceInfo);
      for (int i = 0; i < ruleset.length; i++) {
         result[i] = getServiceConnections(ruleset[i], rulesetServiceInfos.get(ruleset[i].service));
      }

      return result;
   }

   private static Map<String, Pair<Boolean, Boolean>> getRulesetServiceInfo(
         ServiceInfo serviceInfo) {
      Map<String, Pair<Boolean, Boolean>> daemonsStatuses = new HashMap<>();
      if (serviceInfo != null) {
         // Maps service key to (isRunning, isRequired); if two services share a key, the later one
         // wins.
         for (Service service : serviceInfo.getService()) {
            daemonsStatuses.put(service.getKey(),
                  new Pair(service.isRunning(), service.isRequired()));
         }
      }
      return daemonsStatuses;
   }

   private static FirewallConnection getServiceConnections(final Ruleset ruleset,
         final Pair<Boolean, Boolean> rulesetServiceInfo) {
      FirewallConnection connection = new FirewallConnection();

      connection.serviceName = ruleset.label;
      connection.serviceKey = ruleset.key;
      connection.enabled = ruleset.enabled;
      connection.ipList = getFormattedIpAddresses(ruleset.getAllowedHosts());
      connection.rawIpList = ruleset.getAllowedHosts();
      // Null means no matching service was found, which is kept apart from a stopped daemon.
      connection.daemonStatus = rulesetServiceInfo == null ? null : rulesetServiceInfo.first;
      // A missing service is treated as not required for grouping.
      Boolean rulesetServiceIsRequired = rulesetServiceInfo == null ? false
            : rulesetServiceInfo.second;
      connection.group = getGroup(ruleset.getKey(), rulesetServiceIsRequired);
      // Both protocols are seeded in both maps so the lookups below and in createDirectionInfo
      // find a set for tcp and udp.
      Map<Ruleset.Rule.Protocol, Set<Pair<Integer, Integer>>> inPorts = new EnumMap<>(
            Ruleset.Rule.Protocol.class);
      Map<Ruleset.Rule.Protocol, Set<Pair<Integer, Integer>>> outPorts = new EnumMap<>(
            Ruleset.Rule.Protocol.class);

      inPorts.put(Ruleset.Rule.Protocol.tcp, new HashSet<Pair<Integer, Integer>>());
      inPorts.put(Ruleset.Rule.Protocol.udp, new HashSet<Pair<Integer, Integer>>());
      outPorts.put(Ruleset.Rule.Protocol.tcp, new HashSet<Pair<Integer, Integer>>());
      outPorts.put(Ruleset.Rule.Protocol.udp, new HashSet<Pair<Integer, Integer>>());

      if (ruleset.rule != null) {
         for (Ruleset.Rule rule : ruleset.rule) {
            // Directions other than inbound and outbound are ignored.
            switch (rule.direction) {
               case inbound:
                  // rule.protocol must be the name of a Protocol constant, or valueOf throws
                  // IllegalArgumentException.
                  inPorts.get(Ruleset.Rule.Protocol.valueOf(rule.protocol)).add(getPortRange(rule));
                  break;
               case outbound:
                  outPorts.get(Ruleset.Rule.Protocol.valueOf(rule.protocol)).add(getPortRange(rule));
                  break;
               default:
                  break;
            }
         }
      }

      // Both directions are always filled, even when the ruleset has no rules; they then hold
      // empty strings.
      connection.inboundDirectionInfo = createDirectionInfo(inPorts, Ruleset.Rule.Direction.inbound);
      connection.outboundDirectionInfo = createDirectionInfo(outPorts, Ruleset.Rule.Direction.outbound);

      return connection;
   }

   private static String getGroup(final String rulesetKey,
         final Boolean isRequired) {
      // Checks run in priority order: ssh keys, then snmp, then required. So a required sshServer
      // service still goes to the ssh group.
      String group = HostStringUtil.getString("firewallConnection.edit.groups.ungrouped");
      if ("sshServer".equals(rulesetKey) || "sshClient".equals(rulesetKey)) {
         group = HostStringUtil.getString("firewallConnection.edit.groups.ssh");
      } else if ("snmp".equals(rulesetKey)) {
         group = HostStringUtil.getString("firewallConnection.edit.groups.snmp");
      } else if (isRequired) {
         group = HostStringUtil.getString("firewallConnection.edit.groups.required");
      }
      return group;
   }

   private static Pair<Integer, Integer> getPortRange(final Ruleset.Rule rule) {
      // A rule with no end port becomes a one-port range; port 22 gives (22,22), which
      // getFormattedPorts prints as "22".
      return new Pair<Integer, Integer>(rule.port, rule.endPort == null ? rule.port : rule.endPort);
   }

   private static String getFormattedIpAddresses(final Ruleset.IpList ipList) {
      // No allowed-hosts data gives an empty string, while allIp gives the localized all-addresses
      // label.
      if (ipList == null) {
         return "";
      }

      if (ipList.allIp) {
         return HostStringUtil.getString("firewallConnection.allIp");

      } else {
         // Single addresses come first, then networks, each in array order, joined with the
         // localized delimiter.
         List<String> ipAddresses = new ArrayList<>();

         if (!ArrayUtils.isEmpty(ipList.ipAddress)) {
            ipAddresses.addAll(Arrays.asList(ipList.ipAddress));
         }

         if (!ArrayUtils.isEmpty(ipList.ipNetwork)) {
            for (Ruleset.IpNetwork netRule : ipList.ipNetwork) {
               final String subnet = HostStringUtil.getString(NETWORK_WITH_MASK_KEY,
                     netRule.network, String.valueOf(netRule.prefixLength));
               ipAddresses.add(subnet);
            }
         }
         return StringUtils.join(ipAddresses, HostStringUtil.getString(DELIMITER_KEY));
      }
   }

   private static FirewallConnectionDirectionInfo createDirectionInfo(
         final Map<Ruleset.Rule.Protocol, Set<Pair<Integer, Integer>>> ports,
         final Ruleset.Rule.Direction direction) {
      FirewallConnectionDirectionInfo directionInfo = new FirewallConnectionDirectionInfo();

      directionInfo.direction = localizeDirection(direction);

      // Ranges are sorted before formatting, so the raw lists and the strings share one order.
      directionInfo.rawTcpPorts = getSortedPorts(ports.get(Ruleset.Rule.Protocol.tcp));
      directionInfo.rawUdpPorts = getSortedPorts(ports.get(Ruleset.Rule.Protocol.udp));

      directionInfo.tcpPorts = getFormattedPorts(directionInfo.rawTcpPorts);
      directionInfo.udpPorts = getFormattedPorts(directionInfo.rawUdpPorts);

      directionInfo.combinedPorts =
            getCombinedFormattedPorts(directionInfo.tcpPorts, directionInfo.udpPorts);

      return directionInfo;
   }

   private static String getCombinedFormattedPorts(final String formattedTcpPorts,
         final String formattedUdpPorts) {
      // TCP comes before UDP, and an empty side is left out; if both are empty, joining the empty
      // list gives "".
      List<String> formattedPortsList = new ArrayList<>(2);

      if (formattedTcpPorts.length() > 0) {
         formattedPortsList.add(
               HostStringUtil.getString(PORTS_WITH_PROTOCOL_KEY, formattedTcpPorts,
                     localizeProtocol(Ruleset.Rule.Protocol.tcp)));
      }

      if (formattedUdpPorts.length() > 0) {
         formattedPortsList.add(
               HostStringUtil.getString(PORTS_WITH_PROTOCOL_KEY, formattedUdpPorts,
                     localizeProtocol(Ruleset.Rule.Protocol.udp)));
      }

      return StringUtils.join(formattedPortsList, HostStringUtil.getString(DELIMITER_KEY));
   }

   private static String getFormattedPorts(final List<Pair<Integer, Integer>> ports) {
      List<String> formattedPortsList = new ArrayList<>(ports.size());

      for (Pair<Integer, Integer> portRange : ports) {
         // equals is used because the bounds are boxed Integers; equal bounds print one number,
         // and (8000,8100) fills the range pattern with "8000" and "8100".
         if (portRange.first.equals(portRange.second)) {
            formattedPortsList.add(portRange.first.toString());
         } else {
            formattedPortsList.add(HostStringUtil.getString(PORT_RANGE_KEY, portRange.first.toString(), portRange.second.toString()));
         }
      }

      return StringUtils.join(formattedPortsList, HostStringUtil.getString(DELIMITER_KEY));
   }

   private static List<Pair<Integer, Integer>> getSortedPorts(
         final Set<Pair<Integer, Integer>> ports) {
      // The set is copied into a list because it has no order.
      List<Pair<Integer, Integer>> sortedPorts = new ArrayList<>(ports);
      // Sort by from ports, and then sort by to ports
      Collections.sort(sortedPorts, new Comparator<Pair<Integer, Integer>>() {
         @Override
         public int compare(final Pair<Integer, Integer> o1, final Pair<Integer, Integer> o2) {
            // Ranges sort by start, then by end; (80,80), (22,25), (22,23) become (22,23),
            // (22,25), (80,80).
            if (o1.first < o2.first) { // Order by first
               return -1;
            } else if (o2.first < o1.first) {
               return 1;
            } else { // Compare second
               return Integer.compare(o1.second, o2.second);
            }
         }
      });
      return sortedPorts;
   }

   private static String localizeProtocol(final Ruleset.Rule.Protocol protocol) {
      switch (protocol) {
         case tcp:
            return HostStringUtil.getString("firewallConnection.tcp");
         case udp:
            return HostStringUtil.getString("firewallConnection.udp");
         // Any other protocol constant gives an empty label.
         default:
            return "";
      }
   }

   private static String localizeDirection(final Ruleset.Rule.Direction direction) {
      switch (direction) {
         case inbound:
            return HostStringUtil.getString("firewallConnection.incoming");
         case outbound:
            return HostStringUtil.getString("firewallConnection.outgoing");
         // Any other direction constant gives an empty label.
         default:
            return "";
      }
   }
}
