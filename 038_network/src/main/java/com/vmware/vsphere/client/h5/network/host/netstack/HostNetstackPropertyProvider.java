/*
 * Turns host network-stack data fetched through the query binding service into view models for the
 * client. getNetStackData builds one summary item per stack instance, with gateways, DNS servers
 * and a virtual NIC count taken from runtime info. getNetStackConfigData builds the detail for the
 * single stack chosen by the spec key, covering route tables, DNS and DHCP settings, and runtime
 * limits. Both methods branch on multipleNetworkStackInstanceSupported: when it is false, they
 * describe one synthesized default stack built from the host-wide DNS and route configuration
 * instead of per-instance data. The only shared state is the injected query binding service; the
 * helpers work only on their arguments and substitute empty or placeholder values for missing
 * input.
 */
package com.vmware.vsphere.client.h5.network.host.netstack;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.IpRouteEntry;
import com.vmware.vim.binding.vim.host.IpRouteOp;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.netstack.model.HostNetStackData;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackConfigData;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackConfigItem;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackConfigSpec;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackData;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackItem;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackRouteTableEntry;
import com.vmware.vsphere.client.h5.network.util.IpUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class HostNetstackPropertyProvider implements PropertyProviderBean {

   /**
    * Obtained once from the factory in the constructor. Both property methods use it to fetch
    * their data models for a host reference.
    */
   private final QueryBindingService _queryBindingService;

   /**
    * A route table network or gateway equal to either of these unspecified addresses is replaced
    * by a localized label in getRouteTableEntries.
    */
   private static final String IPV4_DEFAULT_ADDRESS = "0.0.0.0";
   private static final String IPV6_DEFAULT_ADDRESS = "::";
   /**
    * Reported as runtimeMaxNumberOfConnections when the stack has no runtime info, or its runtime
    * info carries no connection limit.
    */
   private static final int INVALID_NUMBER_OF_CONNECTIONS = -1;

   public HostNetstackPropertyProvider(
         QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Returns the summary for every stack of the host. When the fetch yields null, the result has
    * its flags unset and an empty item array rather than a null one.
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "netstack",
         property = "netStackData")
   public HostNetStackData getNetStackData(ManagedObjectReference hostRef) {
      List<NetStackItem> netStackItems = new LinkedList<NetStackItem>();
      NetStackData netStackData = _queryBindingService
            .prepare(NetStackData.class)
            .<NetStackData>fetch(hostRef);

      HostNetStackData hostNetStackData = new HostNetStackData();
      if (netStackData != null) {
         hostNetStackData.ipv6Enabled = netStackData.ipv6Enabled;
         hostNetStackData.multipleNetworkStackInstanceSupported =
               netStackData.multipleNetworkStackInstanceSupported;

         if (netStackData.multipleNetworkStackInstanceSupported) {
            if (!ArrayUtils.isEmpty(netStackData.netStackInstances)) {
               // Runtime info is indexed by instance key once, so each instance's vnic count is a
               // map lookup. An instance with no runtime entry gets a count of 0 from
               // getVnicCount.
               Map<String, RuntimeInfo.NetStackInstanceRuntimeInfo> netStackInstRuntimeInfoMap =
                     buildNetStackInstRuntimeInfoMap(netStackData.netStackInstanceRuntimeInfo);
               for (NetStackInstance netStackInstance : netStackData.netStackInstances) {
                  // Null instances and instances without a key are skipped; they cannot be matched
                  // to runtime info or selected later.
                  if (netStackInstance == null ||
                        StringUtils.isEmpty(netStackInstance.key)) {
                     continue;
                  }

                  NetStackItem netStackItem = new NetStackItem();
                  netStackItem.key = netStackInstance.key;
                  netStackItem.name = NetStackUtil.getNetStackInstanceName(netStackInstance);
                  netStackItem.isSystemStack = NetStackUtil.isSystemStackKeyValue(netStackInstance.key);
                  populateGatewayInfo(netStackItem, netStackInstance.ipRouteConfig);
                  populateDnsInfo(netStackItem, netStackInstance.dnsConfig);
                  netStackItem.virtualNicCount =
                        getVnicCount(netStackInstRuntimeInfoMap.get(netStackInstance.key));
                  // The default stack is moved to the front, and the others keep their arrival
                  // order. For example, [vmotion, defaultTcpipStack, custom] becomes
                  // [defaultTcpipStack, vmotion, custom].
                  if (NetStackUtil.isDefaultNetStackInstance(netStackInstance.key)) {
                     netStackItems.add(0, netStackItem);
                  } else {
                     netStackItems.add(netStackItem);
                  }
               }
            }
         } else {
            // Single-stack host: one item is built with the defaultTcpipStack key from host-level
            // route and DNS config. Its vnic count comes from vmkernelVnicsCount rather than
            // runtime info.
            NetStackItem defaultNetStackItem = new NetStackItem();
            defaultNetStackItem.key = NetStackInstance.SystemStackKey.defaultTcpipStack.toString();
            defaultNetStackItem.name = NetworkStringUtil
                  .getString("NetStackInstance.defaultStackName");
            defaultNetStackItem.isSystemStack = true;
            populateGatewayInfo(defaultNetStackItem, netStackData.hostRouteConfig);
            populateDnsInfo(defaultNetStackItem, netStackData.hostDnsConfig);
            defaultNetStackItem.virtualNicCount = netStackData.vmkernelVnicsCount;
            netStackItems.add(defaultNetStackItem);
         }
      }
      hostNetStackData.netStackItems =
            netStackItems.toArray(new NetStackItem[netStackItems.size()]);
      return hostNetStackData;
   }

   /**
    * Returns an empty item when the fetch yields null. Throws IllegalArgumentException when
    * multiple stacks are supported and the spec or its key is missing, or when no instance has
    * that key.
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "netstack",
         property = "netStackConfig")
   public NetStackConfigItem getNetStackConfigData(ManagedObjectReference hostRef,
         NetStackConfigSpec spec) {
      NetStackConfigData netStackConfigData = _queryBindingService
            .prepare(NetStackConfigData.class)
            .<NetStackConfigData>fetch(hostRef);
      if (netStackConfigData == null) {
         return new NetStackConfigItem();
      }

      // A null Boolean counts as false. The key is required only on the multi-stack path, because
      // the single-stack path never reads spec.
      if (netStackConfigData.multipleNetworkStackInstanceSupported != null
            && netStackConfigData.multipleNetworkStackInstanceSupported) {
         if (spec == null || StringUtils.isEmpty(spec.netStackInstanceKey)) {
            throw new IllegalArgumentException("NetStack key not specified");
         }
      }

      NetStackConfigItem netStackConfigItem = new NetStackConfigItem();
      DnsConfig dnsConfig;
      VirtualNic[] vnics;
      IpRouteConfig ipRouteConfig;
      if (netStackConfigData.multipleNetworkStackInstanceSupported != null
            && netStackConfigData.multipleNetworkStackInstanceSupported) {
         NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(
               spec.netStackInstanceKey, netStackConfigData.netStackInstances);
         // Validate.notNull throws IllegalArgumentException when no instance has the requested
         // key, so the field reads below never see null.
         Validate.notNull(netStackInstance);
         dnsConfig = netStackInstance.dnsConfig;
         // Only vnics whose spec key equals the requested key feed the DHCP vnic list and the
         // IPv4/IPv6 settings flags below.
         vnics = filterNetStackVnics(spec.netStackInstanceKey, netStackConfigData.vnics);
         ipRouteConfig = netStackInstance.ipRouteConfig;
         netStackConfigItem.isDefaultNetStack = NetStackUtil
            .isDefaultNetStackInstance(spec.netStackInstanceKey);
         netStackConfigItem.isSystemNetStack = NetStackUtil
            .isSystemStackKeyValue(netStackInstance.key);
         netStackConfigItem.name = NetStackUtil.getNetStackInstanceName(netStackInstance);
         // Empty arrays are set first, so a stack with no route table config, or with only one
         // address family, still reports an empty table. fillNetStackRoutingTableEntries
         // overwrites only the families present.
         netStackConfigItem.ipv4RouteTableEntries = new NetStackRouteTableEntry[0];
         netStackConfigItem.ipv6RouteTableEntries = new NetStackRouteTableEntry[0];
         fillNetStackRoutingTableEntries(netStackConfigItem, netStackInstance);
         netStackConfigItem.congestionControlAlgorithm = netStackInstance.congestionControlAlgorithm;
         netStackConfigItem.maxNumberOfConnections =
               netStackInstance.requestedMaxNumberOfConnections;

         // A missing runtime entry yields state "inactive" and a limit of -1. runtimeState is
         // therefore never null, and the equals call below is safe to make.
         RuntimeInfo.NetStackInstanceRuntimeInfo runtimeInfo = getRuntimeInfoByKey(
               netStackConfigData.netStackInstanceRuntimeInfo, netStackInstance.key);
         String runtimeState = getRuntimeState(runtimeInfo);
         int runtimeMaxNumberOfConnections = getRuntimeMaxNumberOfConnections(runtimeInfo);
         netStackConfigItem.runtimeMaxNumberOfConnections = runtimeMaxNumberOfConnections;
         netStackConfigItem.isRuntimeInfoActive =
               runtimeState.equals(RuntimeInfo.NetStackInstanceRuntimeInfo.State.active.name());
      } else {
         dnsConfig = netStackConfigData.hostDnsConfig;
         vnics = netStackConfigData.vnics;
         ipRouteConfig = netStackConfigData.ipRouteConfig;
         netStackConfigItem.isDefaultNetStack = true;
         netStackConfigItem.isSystemNetStack = true;
         netStackConfigItem.name = NetworkStringUtil
               .getString("NetStackInstance.defaultStackName");
         // These empty defaults are replaced when ipRouteTableInfo exists. getRouteTableEntries
         // returns null for a null ipRoute or ipv6Route array, so a table can end up null on this
         // path.
         netStackConfigItem.ipv4RouteTableEntries = new NetStackRouteTableEntry[0];
         netStackConfigItem.ipv6RouteTableEntries = new NetStackRouteTableEntry[0];
         if (netStackConfigData.ipRouteTableInfo != null) {
            netStackConfigItem.ipv4RouteTableEntries =
                  getRouteTableEntries(netStackConfigData.ipRouteTableInfo.ipRoute, false);
            netStackConfigItem.ipv6RouteTableEntries =
                  getRouteTableEntries(netStackConfigData.ipRouteTableInfo.ipv6Route, true);
         }
      }

      // Missing configs are replaced by empty objects, so the field reads below need no null
      // checks. Null string fields are then turned into "" individually.
      if (dnsConfig == null) {
         dnsConfig = new DnsConfig();
      }

      if (ipRouteConfig == null) {
         ipRouteConfig = new IpRouteConfig();
      }

      // DHCP, host name, domain and DNS fields are filled only for the default stack. For any
      // other stack they keep their initial values.
      if (netStackConfigItem.isDefaultNetStack) {
         netStackConfigItem.isDhcpEnabled = dnsConfig.dhcp;
         netStackConfigItem.vnicsWithDhcpEnabled = getDhcpEnabledVnics(vnics);
         netStackConfigItem.selectedVnic =
               dnsConfig.virtualNicDevice == null ? "" : dnsConfig.virtualNicDevice;
         netStackConfigItem.hostName = dnsConfig.hostName == null ? "" : dnsConfig.hostName;
         netStackConfigItem.domainName =
               dnsConfig.domainName == null ? "" : dnsConfig.domainName;
         netStackConfigItem.preferredDns = getPreferredDnsAddress(dnsConfig.address);
         netStackConfigItem.alternateDns = getAlternateDnsAddress(dnsConfig.address);
         netStackConfigItem.searchDomains = convertSearchDomain(dnsConfig.searchDomain);
      }

      netStackConfigItem.defaultGateway = ipRouteConfig.defaultGateway;
      netStackConfigItem.ipV6DefaultGateway = ipRouteConfig.ipV6DefaultGateway;
      // These flags come from the vnic array chosen above: the filtered vnics on the multi-stack
      // path, or all host vnics otherwise.
      netStackConfigItem.hasVnicWithIpv4Settings = hasVnicWithIpv4Settings(vnics);
      netStackConfigItem.hasVnicWithIpv6Settings = hasVnicWithIpv6Settings(vnics);
      // A null ipv6Enabled is reported as false.
      netStackConfigItem.isIpv6Enabled =
            netStackConfigData.ipv6Enabled != null ? netStackConfigData.ipv6Enabled
                  : false;

      return netStackConfigItem;
   }

   /**
    * Returns the state string unchanged. It returns the inactive name when there is no runtime
    * info or the state is null or empty.
    */
   private String getRuntimeState(RuntimeInfo.NetStackInstanceRuntimeInfo netStackInstanceRuntime) {
      if (netStackInstanceRuntime == null ||
            netStackInstanceRuntime.state == null ||
            netStackInstanceRuntime.state.equals("")) {
         return RuntimeInfo.NetStackInstanceRuntimeInfo.State.inactive.toString();
      }

      return netStackInstanceRuntime.state;
   }

   /**
    * Unboxes the runtime limit, or returns the -1 marker when there is no info or no limit.
    */
   private int getRuntimeMaxNumberOfConnections(RuntimeInfo.NetStackInstanceRuntimeInfo netStackInstanceRuntime) {
      if (netStackInstanceRuntime == null || netStackInstanceRuntime.maxNumberOfConnections == null) {
         return INVALID_NUMBER_OF_CONNECTIONS;
      }

      return netStackInstanceRuntime.maxNumberOfConnections;
   }

   /**
    * Linear search in which the first entry with an equal key wins. Returns null when the array is
    * null or nothing matches.
    */
   private RuntimeInfo.NetStackInstanceRuntimeInfo getRuntimeInfoByKey(
            RuntimeInfo.NetStackInstanceRuntimeInfo[] runtimeInfos, String key
   ) {

      if (runtimeInfos != null) {
         for (RuntimeInfo.NetStackInstanceRuntimeInfo runtimeInfo : runtimeInfos) {
            if (runtimeInfo.netStackInstanceKey.equals(key)) {
               return runtimeInfo;
            }
         }
      }

      return null;
   }

   /**
    * For each family present, collects the route of every IpRouteOp and converts the list. A
    * family whose op array is null keeps the empty array the caller set.
    */
   private void fillNetStackRoutingTableEntries(NetStackConfigItem netStackConfigItem,
         NetStackInstance netStackInstance) {
      if (netStackInstance.getRouteTableConfig() != null) {
         if (netStackInstance.getRouteTableConfig().getIpRoute() != null) {
            List<IpRouteEntry> ipv4RouteEntries = new LinkedList<IpRouteEntry>();
            for (IpRouteOp ipRoute : netStackInstance
                  .getRouteTableConfig().getIpRoute()) {
               ipv4RouteEntries.add(ipRoute.getRoute());
            }

            netStackConfigItem.ipv4RouteTableEntries =
                  getRouteTableEntries(
                        ipv4RouteEntries.toArray(new IpRouteEntry[ipv4RouteEntries.size()]),
                        false);
         }
         if (netStackInstance.getRouteTableConfig().getIpv6Route() != null) {
            List<IpRouteEntry> ipv6RouteEntries = new LinkedList<IpRouteEntry>();
            for (IpRouteOp ipv6Route : netStackInstance
                  .getRouteTableConfig().getIpv6Route()) {
               ipv6RouteEntries.add(ipv6Route.getRoute());
            }

            netStackConfigItem.ipv6RouteTableEntries =
                  getRouteTableEntries(
                        ipv6RouteEntries.toArray(new IpRouteEntry[ipv6RouteEntries.size()]),
                        true);
         }
      }
   }

   /**
    * Converts raw route entries into table rows and returns null for a null input array. An empty
    * input gives an empty array.
    */
   private NetStackRouteTableEntry[] getRouteTableEntries(IpRouteEntry[] ipRouteEntries,
         boolean isIpv6RouteEntryTable) {
      if (ipRouteEntries == null) {
         return null;
      }

      List<NetStackRouteTableEntry> entries = new LinkedList<NetStackRouteTableEntry>();
      for (IpRouteEntry ipRouteEntry : ipRouteEntries) {
         NetStackRouteTableEntry entry = new NetStackRouteTableEntry();
         String network = (IPV4_DEFAULT_ADDRESS.equals(ipRouteEntry.network)
               || IPV6_DEFAULT_ADDRESS.equals(ipRouteEntry.network))
                     ? NetworkStringUtil.getString("NetStackInstance.routingTable.defaultAddress")
                     : ipRouteEntry.network;

         String gateway = (IPV4_DEFAULT_ADDRESS.equals(ipRouteEntry.gateway)
               || IPV6_DEFAULT_ADDRESS.equals(ipRouteEntry.gateway))
                     ? NetworkStringUtil.getString("NetStackInstance.routingTable.localSubnet")
                     : ipRouteEntry.gateway;

         entry.deviceName = ipRouteEntry.deviceName;
         entry.gateway = gateway;
         entry.network = network;
         entry.prefixLength = ipRouteEntry.prefixLength;
         // A subnet mask is derived only for IPv4, from the prefix length passed as a string, such
         // as "24". IPv6 rows carry only the prefix length.
         if (!isIpv6RouteEntryTable) {
            entry.subnetMask =
                  IpUtil.getIpv4SubnetMask(String.valueOf(ipRouteEntry.prefixLength));
         }
         entries.add(entry);
      }

      NetStackRouteTableEntry[] routeTableEntries =
            entries.toArray(new NetStackRouteTableEntry[entries.size()]);
      // IPv4 rows are sorted by prefix length, longest first, because the arguments are reversed
      // in the comparison: /32, /24, /0. IPv6 rows keep their input order.
      if (!isIpv6RouteEntryTable) {
         Arrays.sort(routeTableEntries, new Comparator<NetStackRouteTableEntry>() {
            @Override
            public int compare(NetStackRouteTableEntry o1, NetStackRouteTableEntry o2) {
               return Integer.compare(o2.prefixLength, o1.prefixLength);
            }
         });
      }

      return routeTableEntries;
   }

   /**
    * True as soon as any non-null vnic with a spec has IPv4 settings according to IpUtil. False
    * for a null array or when none match.
    */
   private boolean hasVnicWithIpv4Settings(VirtualNic[] vnics) {
      if (vnics == null) {
         return false;
      }

      for (VirtualNic vnic : vnics) {
         if (vnic == null || vnic.spec == null) {
            continue;
         }
         if (IpUtil.hasAnyIpv4Settings(vnic.spec.ip)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same scan as the IPv4 check, but uses IpUtil.hasAnyIpv6Settings.
    */
   private boolean hasVnicWithIpv6Settings(VirtualNic[] vnics) {
      if (vnics == null) {
         return false;
      }

      for (VirtualNic vnic : vnics) {
         if (vnic == null || vnic.spec == null) {
            continue;
         }
         if (IpUtil.hasAnyIpv6Settings(vnic.spec.ip)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Joins the domains with single spaces; for example, ["a.com", "b.com"] gives "a.com b.com". A
    * null array gives "". NetStackUtil.buildSearchDomains splits such a string back on whitespace.
    */
   private String convertSearchDomain(String[] searchDomains) {
      if (searchDomains == null) {
         return "";
      }
      StringBuilder domains = new StringBuilder();
      for (int i = 0; i < searchDomains.length; i++) {
         if (i != 0) {
            domains.append(" ");
         }
         domains.append(searchDomains[i]);
      }
      return domains.toString();
   }

   /**
    * First DNS address, or "" when there are none.
    */
   private String getPreferredDnsAddress(String[] dnsAddresses) {
      if (dnsAddresses == null || dnsAddresses.length == 0) {
         return "";
      }
      return dnsAddresses[0];
   }

   /**
    * Second DNS address, or "" when fewer than two exist.
    */
   private String getAlternateDnsAddress(String[] dnsAddresses) {
      if (dnsAddresses == null || dnsAddresses.length < 2) {
         return "";
      }
      return dnsAddresses[1];
   }

   /**
    * Lists VNics that are in the specified netStack
    */
   private static VirtualNic[] filterNetStackVnics(String netStackKey, VirtualNic[] vnics) {
      // A null input gives an empty array rather than null. Null vnics, null specs and null keys
      // are dropped, and the key match is exact and case-sensitive.
      if (vnics == null) {
         return new VirtualNic[0];
      }
      List<VirtualNic> vnicsList = new LinkedList<>();
      for (VirtualNic vnic : vnics) {
         if (vnic != null
               && vnic.spec != null
               && vnic.spec.netStackInstanceKey != null
               && vnic.spec.netStackInstanceKey.equals(netStackKey)) {
            vnicsList.add(vnic);
         }
      }
      return vnicsList.toArray(new VirtualNic[vnicsList.size()]);
   }

   /**
    * Gateways are copied only when a config exists. Both fields pass through returnNaIfEmpty in
    * every case, so a missing config is treated the same as an empty gateway.
    */
   private static void populateGatewayInfo(NetStackItem netStackItem,
         IpRouteConfig ipRouteConfig) {
      if (ipRouteConfig != null) {
         netStackItem.ipv4GatewayAddress = ipRouteConfig.defaultGateway;
         netStackItem.ipv6GatewayAddress = ipRouteConfig.ipV6DefaultGateway;
      }
      netStackItem.ipv4GatewayAddress =
            NetworkStringUtil.returnNaIfEmpty(netStackItem.ipv4GatewayAddress);
      netStackItem.ipv6GatewayAddress =
            NetworkStringUtil.returnNaIfEmpty(netStackItem.ipv6GatewayAddress);
   }

   /**
    * Takes the first address as preferred and the second as alternate. With a single address, the
    * alternate stays unset until the normalization below.
    */
   private static void populateDnsInfo(NetStackItem netStackItem, DnsConfig dnsConfig) {
      if (dnsConfig != null
            && !ArrayUtils.isEmpty(dnsConfig.address)) {
         netStackItem.preferredDnsServer = dnsConfig.address[0];
         if (dnsConfig.address.length > 1) {
            netStackItem.alternateDnsServer = dnsConfig.address[1];
         }
      }
      netStackItem.preferredDnsServer =
            NetworkStringUtil.returnNaIfEmpty(netStackItem.preferredDnsServer);
      netStackItem.alternateDnsServer =
            NetworkStringUtil.returnNaIfEmpty(netStackItem.alternateDnsServer);
   }

   /**
    * The vnic count is the number of vmknic keys in the runtime info, or 0 when the info or its
    * key array is missing.
    */
   private static int getVnicCount(RuntimeInfo.NetStackInstanceRuntimeInfo runtimeInfo) {
      if (runtimeInfo != null && runtimeInfo.vmknicKeys != null) {
         return runtimeInfo.vmknicKeys.length;
      }

      return 0;
   }

   /**
    * Maps instance key to runtime info. If two entries share a key, the later one replaces the
    * earlier, because HashMap.put overwrites.
    */
   private static Map<String, RuntimeInfo.NetStackInstanceRuntimeInfo> buildNetStackInstRuntimeInfoMap(
         RuntimeInfo.NetStackInstanceRuntimeInfo[] runtimeInfos) {
      Map<String, RuntimeInfo.NetStackInstanceRuntimeInfo> netStackInstanceRuntimeInfoMap =
            new HashMap<String, RuntimeInfo.NetStackInstanceRuntimeInfo>();
      if (runtimeInfos != null) {
         for (RuntimeInfo.NetStackInstanceRuntimeInfo runtimeInfo : runtimeInfos) {
            netStackInstanceRuntimeInfoMap.put(runtimeInfo.netStackInstanceKey, runtimeInfo);
         }
      }

      return netStackInstanceRuntimeInfoMap;
   }

   /**
    * Returns the device names of vnics with IPv4 DHCP or DHCPv6 enabled. A null dhcpV6Enabled
    * counts as off, and a null or empty input gives an empty array.
    */
   private static String[] getDhcpEnabledVnics(VirtualNic[] virtualNics) {
      if (ArrayUtils.isEmpty(virtualNics)) {
         return new String[0];
      }
      List<String> vnicsList = new LinkedList<>();
      for (VirtualNic vnic : virtualNics) {
         boolean hasIpv4DhcpEnabled = false;
         boolean hasIpv6DhcpEnabled = false;
         if (vnic != null && vnic.spec != null && vnic.spec.ip != null) {
            hasIpv4DhcpEnabled = vnic.spec.ip.dhcp;
         }
         if (vnic != null
               && vnic.spec != null
               && vnic.spec.ip != null
               && vnic.spec.ip.ipV6Config != null
               && vnic.spec.ip.ipV6Config.dhcpV6Enabled != null) {
            hasIpv6DhcpEnabled = vnic.spec.ip.ipV6Config.dhcpV6Enabled;
         }
         // For a null vnic both flags stay false, so the short-circuit never reaches vnic.device.
         // Vnics without a device name are left out.
         if ((hasIpv4DhcpEnabled || hasIpv6DhcpEnabled) && vnic.device != null) {
            vnicsList.add(vnic.device);
         }
      }
      return vnicsList.toArray(new String[vnicsList.size()]);
   }
}
