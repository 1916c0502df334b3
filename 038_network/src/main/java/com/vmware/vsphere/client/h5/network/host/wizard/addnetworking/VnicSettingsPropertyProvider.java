/*
 * Supplies model properties that feed the host add-networking wizard: the MTU range of a
 * distributed portgroup's switch, a host's gateway and DNS settings for a chosen network stack,
 * and the physical NICs a new adapter may bind to, either on an opaque network or on a distributed
 * portgroup whose switch reports NSX-used uplinks. Each public method takes a managed object
 * reference, reads host, portgroup or switch properties through one of three query services
 * obtained in the constructor, and reshapes them into wizard model objects. Every NIC lookup
 * matches a switch's pnic keys against the host's PhysicalNic list and returns items sorted by
 * device name. Calls share no state beyond the query services.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.h5.network.dvs.addhost.DvsAddHostWizardUtil;
import com.vmware.vsphere.client.h5.network.host.vnic.impl.VnicUtils;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostVnicIpRoutingData;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostVnicIpRoutingInfo;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.HostVnicMtuInfo;
import com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model.PnicBindingDataItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class VnicSettingsPropertyProvider implements PropertyProviderBean {

   private static final String SUMMARY_PROP = "summary";
   private static final String OPAQUE_NETWORK_PROP =
         "config/network/opaqueNetwork";
   private static final String OPAQUE_SWITCH_PROP =
         "config/network/opaqueSwitch";
   private static final String HOST_PNICS_PROP = "config/network/pnic";
   private static final String PROXY_SWITCH_PROP = "config/network/proxySwitch";
   private static final String PORTGROUP_DVS_UUID_PROP = "dvsUuid";
   /**
    * Path that reads maxMtu only from a switch config of type VMwareDVSConfigInfo, so other config
    * types contribute no MTU value.
    */
   private static final String MTU_PROPERTY =
         "config[@type='VMwareDVSConfigInfo'].maxMtu";
   private static final String MTU_CAPABILITY_PROPERTY =
         "capability/featuresSupported/mtuCapability";

   /**
    * Fallback bounds used only when the switch reports no MTU capability at all.
    */
   private static final int DEFAULT_MIN_MTU = 1280;
   private static final int DEFAULT_MAX_MTU = 9000;

   /**
    * Three query facilities are kept: the binding service for the routing model, the executor for
    * related-object lookups, and the query service for property selects.
    */
   private QueryBindingService _queryBindingService;
   private QueryExecutor _queryExecutor;
   private QueryService _queryService;

   public VnicSettingsPropertyProvider(
         QueryBindingServiceFactory queryBindingServiceFactory,
         QueryExecutor queryExecutor,
         QueryServiceFactory queryServiceFactory) {
      // Each service is taken from its factory once, at construction, and reused by every call.
      this._queryBindingService =
            queryBindingServiceFactory.getQueryBindingService();
      this._queryExecutor = queryExecutor;
      this._queryService = queryServiceFactory.getQueryService();
   }

   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "vnic", property = "portgroupMtuData")
   public HostVnicMtuInfo getPortgroupMtuData(ManagedObjectReference portGroupRef) throws Exception {

      // Reads the two MTU properties from the switch reached through the portgroup's "dvs"
      // relation rather than from the portgroup itself.
      PropertyValue[] result = _queryExecutor.getPropertiesForRelatedObjects(portGroupRef,
            "dvs", VmwareDistributedVirtualSwitch.class.getSimpleName(),
            new String[] {
               MTU_PROPERTY,
               MTU_CAPABILITY_PROPERTY
            });

      HostVnicMtuInfo mtuInfo = new HostVnicMtuInfo();

      // The cast passes a null lookup result through, so mtu stays null when the switch has no
      // value.
      mtuInfo.mtu = (Integer) Util.getProperty(result, MTU_PROPERTY);
      VmwareDistributedVirtualSwitch.MtuCapability mtuCapability =
            (VmwareDistributedVirtualSwitch.MtuCapability) Util.getProperty(result,
                  MTU_CAPABILITY_PROPERTY);
      // Both bounds fall back together, and only when the whole capability object is missing; for
      // example, a switch without it yields a range of 1280 to 9000.
      mtuInfo.minMtuSupported = mtuCapability != null ? mtuCapability.minMtuSupported
            : DEFAULT_MIN_MTU;
      mtuInfo.maxMtuSupported = mtuCapability != null ? mtuCapability.maxMtuSupported
            : DEFAULT_MAX_MTU;

      return mtuInfo;
   }

   /**
    * Get IP Routing data for the TCPIP Stack that is passed as input
    *
    * @param hostRef
    * @param selectedNetStackKey - the key of the selected NetStack
    * @return - the IP Routing information
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "virtualAdapterIpRouting")
   public HostVnicIpRoutingInfo getVirtualAdapterIpRouting(ManagedObjectReference hostRef,
         String selectedNetStackKey) {
      // An empty info object is the result when the host routing data cannot be fetched.
      HostVnicIpRoutingInfo ipRoutingInfo = new HostVnicIpRoutingInfo();

      HostVnicIpRoutingData ipRoutingData = fetchHostIpRoutingInfo(hostRef);

      if (ipRoutingData == null) {
         return ipRoutingInfo;
      }

      // With network-stack support, gateways and DNS come from the stack whose key matches the
      // selection; without it they come from the host-wide route and DNS config.
      if (ipRoutingData.isTcpIpStackSupported) {
         NetStackInstance selectedNetStackInstance = null;
         if (!ArrayUtils.isEmpty(ipRoutingData.netStackInstances)) {

            // Linear search by key; a null key or a key with no match leaves the gateways and DNS
            // addresses unset rather than falling back to host-wide values.
            for (NetStackInstance netStackInstance : ipRoutingData.netStackInstances) {
               if (selectedNetStackKey != null
                     && selectedNetStackKey.equals(netStackInstance.key)) {
                  selectedNetStackInstance = netStackInstance;
                  break;
               }
            }

            if (selectedNetStackInstance != null) {
               if (selectedNetStackInstance.ipRouteConfig != null) {
                  ipRoutingInfo.ipv4DefaultGateway =
                        selectedNetStackInstance.ipRouteConfig.defaultGateway;
                  ipRoutingInfo.ipv6DefaultGateway =
                        selectedNetStackInstance.ipRouteConfig.ipV6DefaultGateway;
               }

               if (selectedNetStackInstance.dnsConfig != null) {
                  ipRoutingInfo.dnsAddresses = selectedNetStackInstance.dnsConfig.address;
               }
            }
         }
      } else {
         if (ipRoutingData.ipRouteConfig != null) {
            ipRoutingInfo.ipv4DefaultGateway = ipRoutingData.ipRouteConfig.defaultGateway;
            ipRoutingInfo.ipv6DefaultGateway = ipRoutingData.ipRouteConfig.ipV6DefaultGateway;
         }

         if (ipRoutingData.dnsConfig != null) {
            ipRoutingInfo.dnsAddresses = ipRoutingData.dnsConfig.address;
         }
      }

      // Addresses from console adapters are added first and regular adapters second, so a key
      // present in both takes the regular adapter's set.
      Map<String, Set<String>> hostIpv6Addresses = new HashMap<>();
      if (!ArrayUtils.isEmpty(ipRoutingData.consoleVnic)) {
         hostIpv6Addresses.putAll(VnicUtils.getHostIpAddresses(ipRoutingData.consoleVnic));
      }
      if (!ArrayUtils.isEmpty(ipRoutingData.vnic)) {
         hostIpv6Addresses.putAll(VnicUtils.getHostIpAddresses(ipRoutingData.vnic));
      }
      // The map is assigned only when it holds entries; otherwise hostIpv6Addresses keeps whatever
      // default HostVnicIpRoutingInfo gives it.
      if (hostIpv6Addresses.size() > 0) {
         ipRoutingInfo.hostIpv6Addresses = hostIpv6Addresses;
      }

      // The gateway flag is copied whichever branch supplied the routing values.
      ipRoutingInfo.isGatewayFeatureSupported = ipRoutingData.isGatewayFeatureSupported;

      return ipRoutingInfo;
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "availablePnicsForBindingBySummary")
   public PnicBindingDataItem[] getAvailablePnicsForBindingBySummary(
         ManagedObjectReference hostRef, Map<String, String> properies) {

      // Builds a partial summary from the "opaqueNetworkId" and "opaqueNetworkType" entries; a
      // missing entry leaves that field null, which then affects the network match in
      // getAvailablePnics.
      OpaqueNetwork.Summary opaqueNetworkSummary = new OpaqueNetwork.Summary();
      opaqueNetworkSummary.opaqueNetworkId = properies.get("opaqueNetworkId");
      opaqueNetworkSummary.opaqueNetworkType = properies.get("opaqueNetworkType");

      return getAvailablePnics(hostRef, opaqueNetworkSummary);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "availablePnicsForBinding")
   public PnicBindingDataItem[] getAvailablePnicsForBinding(ManagedObjectReference hostRef,
         ManagedObjectReference opaqueNetworkRef) {
      // Same NIC lookup as the summary-based variant, but the summary is read from the opaque
      // network object's "summary" property.
      OpaqueNetwork.Summary opaqueNetworkSummary = (OpaqueNetwork.Summary) QueryServiceUtil
            .queryProperty(_queryService, opaqueNetworkRef, SUMMARY_PROP);
      return getAvailablePnics(hostRef, opaqueNetworkSummary);

   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "availablePnicsForBindingByDvpg")
   public PnicBindingDataItem[] getDvpgAvailablePnicsForBinding(
         ManagedObjectReference hostRef, ManagedObjectReference dvpgRef) {

      List<PnicBindingDataItem> result = new ArrayList<>();

      // Finds the portgroup's switch UUID, used below to pick the host proxy switch that belongs
      // to that switch.
      ResultSet dvsResultSet = _queryService
            .select(PORTGROUP_DVS_UUID_PROP)
            .from(DistributedVirtualPortgroup.class.getSimpleName())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, dvpgRef))
            .fetch();

      String dvsUuid = null;
      // Only the first result row is used; an empty result leaves the UUID null and the method
      // returns an empty array.
      if (!dvsResultSet.getItems().isEmpty()) {
         ResourceItem ri = dvsResultSet.getItems().get(0);
         if (ri != null) {
            dvsUuid = (String) ri.get(PORTGROUP_DVS_UUID_PROP);
         }
      }

      if (dvsUuid != null) {
         // Reads the host's proxy switches and physical NICs together so both describe the same
         // host.
         ResultSet hostResultSet = _queryService
               .select(PROXY_SWITCH_PROP, HOST_PNICS_PROP)
               .from(HostSystem.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey",
                     PropertyPredicate.ComparisonOperator.EQUAL, hostRef))
               .fetch();

         if (!hostResultSet.getItems().isEmpty()) {
            ResourceItem ri = hostResultSet.getItems().get(0);
            if (ri != null) {
               HostProxySwitch[] proxySwitches = (HostProxySwitch[]) ri.get(PROXY_SWITCH_PROP);
               PhysicalNic[] physicalNics = (PhysicalNic[]) ri.get(HOST_PNICS_PROP);
               // No proxy switch with the portgroup's switch UUID means the host is not a member,
               // and the result stays empty.
               HostProxySwitch proxySwitch = getProxySwitchByUuid(proxySwitches, dvsUuid);
               if (proxySwitch != null) {
                  result.addAll(getAvailablePnicsForNSXPortgroup(proxySwitch, physicalNics));
               }
            }
         }
      }

      return result.toArray(new PnicBindingDataItem[result.size()]);
   }

   /**
    * Returns the proxy switch's NICs whose device names appear in the NSX-used set computed by
    * getNsxUsedPnics.
    */
   private List<PnicBindingDataItem> getAvailablePnicsForNSXPortgroup(HostProxySwitch hps,
         PhysicalNic[] physicalNics) {
      List<PnicBindingDataItem> result = new ArrayList<>();

      Map<String, PhysicalNic> pnicsByKey = new HashMap<>();
      // Index of host NICs by key; if two NICs shared a key, the later one would win.
      if (physicalNics != null) {
         for (PhysicalNic pnic : physicalNics) {
            pnicsByKey.put(pnic.key, pnic);
         }
      }

      Set<String> nsxPnicDevices = getNsxUsedPnics(hps);

      if (hps.pnic != null) {
         for (String pnicKey : hps.pnic) {
            PhysicalNic pnic = pnicsByKey.get(pnicKey);
            // Switch pnic keys that the host does not list, or whose device is not NSX-used, are
            // skipped.
            if (pnic != null && nsxPnicDevices.contains(pnic.device)) {
               PnicBindingDataItem item = new PnicBindingDataItem();
               item.pnicId = pnic.key;
               item.device = pnic.device;
               result.add(item);
            }
         }
      }

      // Sorts by device name in plain String order, so "vmnic1" precedes "vmnic10", which precedes
      // "vmnic2".
      Collections.sort(result, new Comparator<PnicBindingDataItem>() {
         @Override
         public int compare(PnicBindingDataItem o1, PnicBindingDataItem o2) {
            return o1.device.compareTo(o2.device);
         }
      });
      return result;
   }

   private PnicBindingDataItem[] getAvailablePnics(
         ManagedObjectReference hostRef,
         OpaqueNetwork.Summary opaqueNetworkSummary) {
      // All three host properties are read in one query so the switch, network and NIC data come
      // from the same snapshot.
      Map<String, Object> hostProperties = QueryServiceUtil.queryProperties(
            _queryService, hostRef, new String[] {
                  OPAQUE_NETWORK_PROP,
                  OPAQUE_SWITCH_PROP,
                  HOST_PNICS_PROP
            });

      OpaqueSwitch[] opaqueSwitches = (OpaqueSwitch[]) hostProperties.get(OPAQUE_SWITCH_PROP);
      OpaqueNetworkInfo[] opaqueNetworkInfos = (OpaqueNetworkInfo[]) hostProperties
            .get(OPAQUE_NETWORK_PROP);
      PhysicalNic[] hostPhysicalNics = (PhysicalNic[]) hostProperties.get(HOST_PNICS_PROP);

      // The host's opaque network entry is chosen by the type and ID in the summary.
      OpaqueNetworkInfo selectedOpaqueNetwork = DvsAddHostWizardUtil
            .getOpaqueNetworkByTypeAndId(opaqueNetworkInfos, opaqueNetworkSummary);

      // No matching network on the host yields an empty array rather than null.
      if (selectedOpaqueNetwork == null) {
         return new PnicBindingDataItem[0];
      }

      OpaqueSwitch matchingOpaqueSwitch = DvsAddHostWizardUtil
            .getOpaqueSwitchByOpaqueNetwork(selectedOpaqueNetwork, opaqueSwitches);

      // A network whose switch cannot be found on the host likewise yields an empty array.
      if (matchingOpaqueSwitch == null) {
         return new PnicBindingDataItem[0];
      }

      String[] switchPnicIds = matchingOpaqueSwitch.pnic;
      // Either array being null means no NICs can be offered, and the final empty array is
      // returned.
      if (switchPnicIds != null && hostPhysicalNics != null) {
         List<PnicBindingDataItem> pnicItems = new ArrayList<>();
         // Nested scan keeps switch order before sorting; a switch pnic ID listed twice, or
         // matched by two host NICs, yields one item per match.
         for (String pnicId : switchPnicIds) {
            for (PhysicalNic pnic : hostPhysicalNics) {
               if (pnicId.equals(pnic.key)) {
                  PnicBindingDataItem pnicBindingDataItem = new PnicBindingDataItem();
                  pnicBindingDataItem.device = pnic.device;
                  pnicBindingDataItem.pnicId = pnic.key;
                  pnicItems.add(pnicBindingDataItem);
               }
            }
         }

         // Same device-name ordering as the NSX path, so both lookups present NICs in one
         // consistent order.
         Collections.sort(pnicItems, new Comparator<PnicBindingDataItem>() {
            @Override
            public int compare(PnicBindingDataItem o1, PnicBindingDataItem o2) {
               return o1.device.compareTo(o2.device);
            }
         });

         return pnicItems.toArray(new PnicBindingDataItem[pnicItems.size()]);
      }

      return new PnicBindingDataItem[0];
   }

   private HostVnicIpRoutingData fetchHostIpRoutingInfo(ManagedObjectReference hostRef) {
      // Fills the HostVnicIpRoutingData binding for this host through the query binding service;
      // its result is cast without checks.
      return (HostVnicIpRoutingData) _queryBindingService.prepare(HostVnicIpRoutingData.class)
            .fetch(hostRef);
   }

   /**
    * Returns the first proxy switch whose dvsUuid equals the given UUID, or null when none matches
    * or the array is null.
    */
   private HostProxySwitch getProxySwitchByUuid(HostProxySwitch[] proxySwitches, String uuid) {
      if (proxySwitches != null) {
         for (HostProxySwitch hps : proxySwitches) {
            if (hps.dvsUuid.equals(uuid)) {
               return hps;
            }
         }
      }

      return null;
   }

   /**
    * Resolves NSX-used uplink names to pnic devices in three steps: names to uplink port keys,
    * then keys to the pnicSpec devices bound to them. For example, nsxUsedUplinkPort ["uplink1"],
    * uplinkPort {key "16", value "uplink1"} and pnicSpec {uplinkPortKey "16", pnicDevice "vmnic0"}
    * give {"vmnic0"}.
    */
   private Set<String> getNsxUsedPnics(HostProxySwitch hps) {
      Set<String> nsxUsedUplinkPorts = new HashSet<>();
      if (hps.nsxUsedUplinkPort != null) {
         Collections.addAll(nsxUsedUplinkPorts, hps.nsxUsedUplinkPort);
      }

      Set<String> nsxUsedUplinkPortKeys = new HashSet<>();
      // An uplink port counts only when its value, the uplink name, is in the NSX-used set; its
      // key is what the pnic specs refer to.
      if (hps.uplinkPort != null) {
         for (KeyValue uplinkPort : hps.uplinkPort) {
            if (nsxUsedUplinkPorts.contains(uplinkPort.value)) {
               nsxUsedUplinkPortKeys.add(uplinkPort.key);
            }
         }
      }

      Set<String> nsxPnicDevices = new HashSet<>();
      // Only a PnicBacking carries pnic specs; any other backing, or none, gives an empty set, so
      // no NICs are offered for the portgroup.
      if (hps.spec != null && hps.spec.backing instanceof HostMember.PnicBacking) {
         HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) hps.spec.backing;
         if (pnicBacking.pnicSpec != null) {
            for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
               if (nsxUsedUplinkPortKeys.contains(pnicSpec.uplinkPortKey)) {
                  nsxPnicDevices.add(pnicSpec.pnicDevice);
               }
            }
         }
      }
      return nsxPnicDevices;
   }
}
