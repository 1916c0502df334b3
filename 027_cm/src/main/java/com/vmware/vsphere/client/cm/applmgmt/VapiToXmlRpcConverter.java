/*
 * Translates appliance settings between the cloudvm structures used by the client model and the
 * vAPI appliance types, with one static method for each direction and type. List converters hand
 * each element to a struct converter, and struct converters hand enum values to small switch
 * helpers. The read side builds from the ReadOnly vAPI types and carries extra fields such as
 * updateable, origin and status. The write side sends only what the settable vAPI types accept. No
 * state is kept, so the methods can be called in any order.
 */
package com.vmware.vsphere.client.cm.applmgmt;

import com.vmware.appliance.access.ShellTypes;
import com.vmware.appliance.networking.InterfacesTypes;
import com.vmware.appliance.networking.dns.ServersTypes;
import com.vmware.appliance.techpreview.networking.Ipv4Types;
import com.vmware.appliance.techpreview.networking.Ipv6Types;
import com.vmware.appliance.techpreview.networking.RoutesTypes;
import com.vmware.appliance.techpreview.networking.firewall.addr.InboundTypes;
import com.vmware.vise.vim.cloudvm.DnsServerConfig;
import com.vmware.vise.vim.cloudvm.FirewallAddressRule;
import com.vmware.vise.vim.cloudvm.IPv4Config;
import com.vmware.vise.vim.cloudvm.IPv6Address;
import com.vmware.vise.vim.cloudvm.IPv6Config;
import com.vmware.vise.vim.cloudvm.NetworkInterfaceInfo;
import com.vmware.vise.vim.cloudvm.NetworkRoute;
import com.vmware.vise.vim.cloudvm.ShellConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts between xml rpc structures and the equivalent vapi structures.
 */
public class VapiToXmlRpcConverter {

   /**
    * Copies timeout and enabled into a new vAPI shell config; the input is read directly, so it
    * must not be null.
    */
   public static ShellTypes.ShellConfig toVapiStruct(ShellConfig config) {
      ShellTypes.ShellConfig result = new ShellTypes.ShellConfig();
      result.setTimeout(config.timeout);
      result.setEnabled(config.enabled);

      return result;
   }

   /**
    * Reverse of the shell mapping; the vAPI timeout is narrowed to int.
    */
   public static ShellConfig fromVapiStruct(ShellTypes.ShellConfig shellConfig) {
      ShellConfig result = new ShellConfig();
      result.timeout = (int) shellConfig.getTimeout();
      result.enabled = shellConfig.getEnabled();

      return result;
   }

   /**
    * A null list stays null, and an empty list gives an empty array.
    */
   public static String[] toStringArray(List<String> list) {
      if(list == null) {
         return null;
      }
      return list.toArray(new String[0]);
   }

   /**
    * Only the dhcp mode maps to DHCP; every other vAPI mode becomes STATIC. The servers are copied
    * into an array of matching size, so an empty list gives an empty array.
    */
   public static DnsServerConfig fromVapiStruct(ServersTypes.DNSServerConfig dnsServerConfig) {
      DnsServerConfig xmlRpcConfig = new DnsServerConfig();
      xmlRpcConfig.mode = dnsServerConfig.getMode().getEnumValue() == ServersTypes.DNSServerMode.Values.dhcp ?
            DnsServerConfig.Mode.DHCP : DnsServerConfig.Mode.STATIC;
      xmlRpcConfig.servers =
            dnsServerConfig.getServers().toArray(new String[ dnsServerConfig.getServers().size()]);
      return xmlRpcConfig;
   }

   /**
    * Copies MAC and name. The status becomes DOWN only for the vAPI down status; any other status
    * is reported as UP.
    */
   public static NetworkInterfaceInfo fromVapiStruct(InterfacesTypes.InterfaceInfo interfaceInfo) {
      NetworkInterfaceInfo result = new NetworkInterfaceInfo();
      result.mac = interfaceInfo.getMac();
      result.name = interfaceInfo.getName();
      result.status =
            interfaceInfo.getStatus() ==
                  InterfacesTypes.InterfaceStatus.down ?
                  NetworkInterfaceInfo.NetworkInterfaceStatus.DOWN : NetworkInterfaceInfo.NetworkInterfaceStatus.UP;
      return result;
   }

   /**
    * Arrays.asList wraps the servers array without copying, so the vAPI list is fixed-size and
    * reflects later writes to that array. DHCP maps to dhcp, and any other mode, null included,
    * maps to is_static.
    */
   public static ServersTypes.DNSServerConfig toVapiStruct(DnsServerConfig servers) {
      ServersTypes.DNSServerConfig result = new ServersTypes.DNSServerConfig();
      result.setServers(Arrays.asList(servers.servers));
      result.setMode(servers.mode == DnsServerConfig.Mode.DHCP ?
            ServersTypes.DNSServerMode.dhcp : ServersTypes.DNSServerMode.is_static);
      return result;
   }

   /**
    * Null in gives null out; otherwise each interface is converted in list order.
    */
   public static NetworkInterfaceInfo[] fromVapiList(List<InterfacesTypes.InterfaceInfo> list) {
      if(list == null) {
         return null;
      }
      NetworkInterfaceInfo[] result = new NetworkInterfaceInfo[list.size()];
      for(int i = 0; i < list.size(); ++i) {
         result[i] = fromVapiStruct(list.get(i));
      }
      return result;
   }

   /**
    * Arrays.asList yields a fixed-size view backed by the given array.
    */
   public static List<String> toVapiList(String[] names) {
      return Arrays.asList(names);
   }

   /**
    * Reads IPv4 settings from the read-only vAPI type; null in gives null out, and element order
    * is kept.
    */
   public static IPv4Config[] fromVapiIpv4List(List<Ipv4Types.IPv4ConfigReadOnly> iPv4ConfigReadOnlies) {
      if(iPv4ConfigReadOnlies == null) {
         return null;
      }
      IPv4Config[] result = new IPv4Config[iPv4ConfigReadOnlies.size()];
      for(int i = 0; i < iPv4ConfigReadOnlies.size(); ++i) {
         result[i] = fromVapiStruct(iPv4ConfigReadOnlies.get(i));
      }
      return result;
   }

   /**
    * The write direction returns an empty list rather than null when no configs are given.
    */
   public static List<Ipv4Types.IPv4Config> toVapiIpv4List(IPv4Config[] configs) {
      List<Ipv4Types.IPv4Config> result = new ArrayList<Ipv4Types.IPv4Config>();
      if(configs != null) {
         for(IPv4Config c: configs) {
            result.add(toVapiStruct(c));
         }
      }
      return result;
   }


   /**
    * Sends address, gateway, interface name, prefix and mode; updateable exists only on the read
    * side and is not sent.
    */
   private static Ipv4Types.IPv4Config toVapiStruct(
         com.vmware.vise.vim.cloudvm.IPv4Config c) {
      Ipv4Types.IPv4Config result = new Ipv4Types.IPv4Config();
      result.setAddress(c.address);
      result.setDefaultGateway(c.defaultGateway);
      result.setInterfaceName(c.nic);
      result.setPrefix(c.prefix);
      result.setMode(toVapiMode(c.mode));
      return result;
   }

   /**
    * The prefix is narrowed to int, so a vAPI prefix of 24 becomes 24, and updateable is copied
    * from the read-only type.
    */
   private static IPv4Config fromVapiStruct(Ipv4Types.IPv4ConfigReadOnly c) {
      com.vmware.vise.vim.cloudvm.IPv4Config result = new com.vmware.vise.vim.cloudvm.IPv4Config();
      result.address = c.getAddress();
      result.defaultGateway = c.getDefaultGateway();
      result.nic = c.getInterfaceName();
      result.prefix = (int) c.getPrefix();
      result.mode = fromVapiMode(c.getMode());
      result.updateable = c.getUpdateable();
      return result;
   }

   /**
    * Maps each of the three client modes to its vAPI counterpart; any other value reaches the
    * default branch and throws IllegalStateException.
    */
   private static Ipv4Types.IPv4Mode toVapiMode(
         com.vmware.vise.vim.cloudvm.IPv4Config.Ipv4Mode xmlRpcMode) {
      switch(xmlRpcMode){
      case DHCP:
         return Ipv4Types.IPv4Mode.dhcp;
      case STATIC:
         return Ipv4Types.IPv4Mode.is_static;
      case UNCONFIGURED:
         return Ipv4Types.IPv4Mode.unconfigured;
      default:
         throw new IllegalStateException();
      }
   }

   /**
    * Matches on the underlying enum value. A mode outside dhcp, is_static and unconfigured falls
    * out of the switch and yields null, which the caller stores as the mode.
    */
   private static com.vmware.vise.vim.cloudvm.IPv4Config.Ipv4Mode fromVapiMode(Ipv4Types.IPv4Mode mode) {
      switch(mode.getEnumValue()){
         case dhcp:
            return com.vmware.vise.vim.cloudvm.IPv4Config.Ipv4Mode.DHCP;
         case is_static:
            return com.vmware.vise.vim.cloudvm.IPv4Config.Ipv4Mode.STATIC;
         case unconfigured:
            return com.vmware.vise.vim.cloudvm.IPv4Config.Ipv4Mode.UNCONFIGURED;
      }
      return null;
   }

   /**
    * Follows the same null-in, null-out rule as the IPv4 reader; each element also converts its
    * own address list.
    */
   public static IPv6Config[] fromVapiIpv6ConfigList(List<Ipv6Types.IPv6ConfigReadOnly> configs) {
      if(configs == null) {
         return null;
      }
      IPv6Config[] result = new IPv6Config[configs.size()];
      for(int i = 0; i < configs.size(); ++i) {
         result[i] = fromVapiStruct(configs.get(i));
      }
      return result;

   }

   /**
    * The nested address conversion reads getAddresses without a null check, so the vAPI config is
    * expected to carry a list, even an empty one.
    */
   private static IPv6Config fromVapiStruct(Ipv6Types.IPv6ConfigReadOnly c) {
      com.vmware.vise.vim.cloudvm.IPv6Config result = new com.vmware.vise.vim.cloudvm.IPv6Config();
      result.addresses = fromVapiIpv6AddressList(c.getAddresses());
      result.nic = c.getInterfaceName();
      result.dhcp = c.getDhcp();
      result.updateable = c.getUpdateable();
      result.defaultGateway = c.getDefaultGateway();
      result.autoconf = c.getAutoconf();
      return result;
   }

   /**
    * Null in yields an empty list, matching the IPv4 writer.
    */
   public static List<Ipv6Types.IPv6Config> toVapiIpv6List(IPv6Config[] configs) {
      if(configs == null) {
         return new ArrayList<Ipv6Types.IPv6Config>();
      }
      List<Ipv6Types.IPv6Config> result = new ArrayList<Ipv6Types.IPv6Config>();
      for(com.vmware.vise.vim.cloudvm.IPv6Config c: configs) {
         result.add(toVapiStruct(c));
      }
      return result;
   }


   /**
    * Sends interface, gateway, dhcp, autoconf and addresses; updateable is not sent.
    */
   private static Ipv6Types.IPv6Config toVapiStruct(com.vmware.vise.vim.cloudvm.IPv6Config c) {
     Ipv6Types.IPv6Config result = new Ipv6Types.IPv6Config();
     result.setInterfaceName(c.nic);
     result.setDefaultGateway(c.defaultGateway);
     result.setDhcp(c.dhcp);
     result.setAutoconf(c.autoconf);
     result.setAddresses(toVapiAddressListReadonly(c.addresses));
     return result;
   }

   /**
    * Builds the settable vAPI address type with only prefix and address, so origin and status stay
    * on the client side. The addresses array must be non-null, and the returned list is
    * fixed-size.
    */
   private static List<Ipv6Types.IPv6Address> toVapiAddressListReadonly(IPv6Address[] addresses) {
      Ipv6Types.IPv6Address[] result =
            new Ipv6Types.IPv6Address[addresses.length];
      for(int i=0; i < result.length; i++) {
         result[i] = new Ipv6Types.IPv6Address();
         result[i].setPrefix(addresses[i].prefix);
         result[i].setAddress(addresses[i].address);
      }
      return Arrays.asList(result);
   }

   /**
    * For each entry, copies the address, narrows the prefix to int and maps origin and status,
    * keeping list order.
    */
   private static IPv6Address[] fromVapiIpv6AddressList(List<Ipv6Types.IPv6AddressReadOnly> list) {
      IPv6Address[] result = new IPv6Address[list.size()];
      for(int i=0; i < result.length; i++) {
         result[i] = new IPv6Address();
         result[i].address = list.get(i).getAddress();
         result[i].prefix = (int) list.get(i).getPrefix();
         result[i].origin = fromVapiOrigin(list.get(i).getOrigin());
         result[i].status = fromVapiStatus(list.get(i).getStatus());
      }
      return result;
   }

   /**
    * Maps the seven known statuses one to one; any other value becomes UNKNOWN rather than
    * failing.
    */
   private static IPv6Address.Ipv6Status fromVapiStatus(Ipv6Types.IPv6AddressStatus status) {
      switch(status.getEnumValue()){
         case deprecated:
            return IPv6Address.Ipv6Status.DEPRECATED;
         case duplicate:
            return IPv6Address.Ipv6Status.DUPLICATE;
         case inaccessible:
            return IPv6Address.Ipv6Status.INACCESSIBLE;
         case invalid:
            return IPv6Address.Ipv6Status.INVALID;
         case optimistic:
            return IPv6Address.Ipv6Status.OPTIMISTIC;
         case preferred:
            return IPv6Address.Ipv6Status.PREFERRED;
         case tentative:
            return IPv6Address.Ipv6Status.TENTATIVE;
         default:
            return IPv6Address.Ipv6Status.UNKNOWN;
      }
   }

   /**
    * Unlike the status mapping, an origin outside the five cases throws IllegalStateException, so
    * one unexpected origin aborts the whole IPv6 read.
    */
   private static IPv6Address.Ipv6Origin fromVapiOrigin(Ipv6Types.IPv6AddressOrigin o) {
      switch(o.getEnumValue()){
         case dhcp:
            return IPv6Address.Ipv6Origin.DHCP;
         case linklayer:
            return IPv6Address.Ipv6Origin.LINKLAYER;
         case manual:
            return IPv6Address.Ipv6Origin.MANUAL;
         case other:
            return IPv6Address.Ipv6Origin.OTHER;
         case random:
            return IPv6Address.Ipv6Origin.RANDOM;
      }

      throw new IllegalStateException();
   }

   /**
    * Each rule gets its list index as its order, so the first vAPI rule has order 0 and the second
    * has order 1; null in gives null out.
    */
   public static FirewallAddressRule[] fromVapiFirewallRuleList(List<InboundTypes.FirewallAddressRule> list) {
      if(list == null) {
         return null;
      }
      FirewallAddressRule[] result = new FirewallAddressRule[list.size()];
      for(int i=0; i < list.size(); i++) {
         FirewallAddressRule r = fromVapiStruct(list.get(i), i);
         result[i] = r;
      }
      return result;
   }

   /**
    * Rules are sent in array order, and their order field is not sent, so array position alone
    * fixes their sequence in the vAPI list. Null in gives an empty list.
    */
   public static List<InboundTypes.FirewallAddressRule> toVapiFirewallRuleList(
         com.vmware.vise.vim.cloudvm.FirewallAddressRule[] rules) {
      List<InboundTypes.FirewallAddressRule> result = new ArrayList<InboundTypes.FirewallAddressRule>();
      if(rules != null) {
         for(com.vmware.vise.vim.cloudvm.FirewallAddressRule r: rules) {
            result.add(toVapiStruct(r));
         }
      }
      return result;
   }


   /**
    * ALLOW maps to allow; DENY and any other policy map to deny.
    */
   public static InboundTypes.FirewallAddressRule toVapiStruct(com.vmware.vise.vim.cloudvm.FirewallAddressRule r) {
      InboundTypes.FirewallAddressRule result = new InboundTypes.FirewallAddressRule();
      result.setAddress(r.address);
      result.setInterfaceName(r.nic);
      result.setPolicy(r.policy == com.vmware.vise.vim.cloudvm.FirewallAddressRule.FirewallRulePolicy.ALLOW ?
            InboundTypes.FirewallRulePolicy.allow : InboundTypes.FirewallRulePolicy.deny);
      result.setPrefix(r.prefix);
      return result;
   }

   private static com.vmware.vise.vim.cloudvm.FirewallAddressRule fromVapiStruct(
      InboundTypes.FirewallAddressRule r, int order) {
      com.vmware.vise.vim.cloudvm.FirewallAddressRule result = new com.vmware.vise.vim.cloudvm.FirewallAddressRule();
      result.order = order;
      // Only allow becomes ALLOW; every other vAPI policy is read as DENY.
      result.policy = r.getPolicy() == InboundTypes.FirewallRulePolicy.allow ?
            com.vmware.vise.vim.cloudvm.FirewallAddressRule.FirewallRulePolicy.ALLOW :
            com.vmware.vise.vim.cloudvm.FirewallAddressRule.FirewallRulePolicy.DENY;
      result.address = r.getAddress();
      result.nic = r.getInterfaceName();
      result.prefix = (int)r.getPrefix();
      return result;
   }

   /**
    * Builds each route inline and narrows its prefix to int; null in gives null out, and order is
    * kept.
    */
   public static NetworkRoute[] fromVapiRouteList(List<RoutesTypes.RouteReadOnly> list) {
      if(list == null) {
         return null;
      }
      NetworkRoute[] result = new NetworkRoute[list.size()];
      for(int i = 0; i < list.size(); ++i) {
         NetworkRoute route = new NetworkRoute();
         route.prefix = (int) list.get(i).getPrefix();
         route.nic = list.get(i).getInterfaceName();
         route.destination= list.get(i).getDestination();
         route.gateway = list.get(i).getGateway();
         result[i] = route;
      }
      return result;
   }

   /**
    * Null in, an empty list out. The vapi list follows array order.
    */
   public static List<RoutesTypes.Route> toVapiRouteList(NetworkRoute[] routes) {
      List<RoutesTypes.Route> result = new ArrayList<RoutesTypes.Route>();
      if(routes != null) {
         for(NetworkRoute r: routes) {
            RoutesTypes.Route route = new RoutesTypes.Route();
            route.setDestination(r.destination);
            route.setPrefix(r.prefix);
            route.setGateway(r.gateway);
            route.setInterfaceName(r.nic);
            result.add(route);
         }
      }
      return result;
   }
}
