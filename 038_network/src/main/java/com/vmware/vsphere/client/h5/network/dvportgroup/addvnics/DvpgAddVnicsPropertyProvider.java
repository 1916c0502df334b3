/*
 * Builds the settings model the add-VMkernel-adapters flow needs for one distributed port group
 * and a chosen set of hosts. getHostVnicsSettingsModel fetches port group data and per-host vnic
 * data through the query binding service, then reduces the hosts to shared answers: the network
 * stacks every host offers, which services each host can carry, and whether IPv6, multiple stacks
 * and per-NIC gateways hold across all hosts. Helpers intersect the hosts' stack keys, put the
 * default stack first in the stack list, collect gateway addresses per stack and host, and build
 * the fixed service list. No state is kept between calls beyond the injected query service.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgAddVnicsData;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgAddVnicsGatewayModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostInfoModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostNetStackGatewayModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicServiceModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicServicesData;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicsData;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicsSettingsModel;
import com.vmware.vsphere.client.h5.network.host.netstack.NetStackUtil;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackData;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackItem;
import com.vmware.vsphere.client.h5.network.host.vnic.VnicUtils;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DvpgAddVnicsPropertyProvider implements PropertyProviderBean {

   /**
    * Used only for the custom-MTU initial value.
    */
   private static final int DEFAULT_MTU = 1500;
   /**
    * Set once by the constructor and used for both the port group fetch and the bulk host fetch.
    */
   private QueryBindingService _queryBindingService;

   public DvpgAddVnicsPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Published as property hostVnicsSettingsModel in namespace addvnics of
    * DistributedVirtualPortgroup; dvpgRef is the port group and hostRefs are the hosts that will
    * get new adapters, and every host-wide flag in the result reflects all of them together.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "addvnics", property = "hostVnicsSettingsModel")
   public DvpgHostVnicsSettingsModel getHostVnicsSettingsModel(
         ManagedObjectReference dvpgRef, ManagedObjectReference[] hostRefs) {

      DvpgHostVnicsSettingsModel vnicsSettingsModel = new DvpgHostVnicsSettingsModel();
      // A single fetch gives the port group key, its name, the parent switch name and UUID, and
      // the switch maximum MTU.
      DvpgAddVnicsData dvpgData =
            _queryBindingService.prepare(DvpgAddVnicsData.class).fetch(dvpgRef);

      vnicsSettingsModel.dvpgKey = dvpgData.key;
      // network label that will be shown on UI - DVPG (associated DVS)
      vnicsSettingsModel.networkLabel = MixedUtil
            .unescapeVimEntityNameSpecialChars(NetworkStringUtil.getString(
                  "addVnics.networkLabelFormat", dvpgData.name, dvpgData.dvsName));

      vnicsSettingsModel.dvsUuid = dvpgData.switchUuid;
      // The flag is set just before the test, so the switch's maximum MTU becomes the initial
      // value and mtuSelectedType tells the UI which MTU option starts selected.
      vnicsSettingsModel.isDvsMtuAvailable = true;
      if (vnicsSettingsModel.isDvsMtuAvailable) {
         // Initial MTU: switch MTU
         vnicsSettingsModel.mtu = dvpgData.dvsMaxMtu;
         vnicsSettingsModel.mtuSelectedType = "switchMtu";
      } else {
         // Initial MTU: 1500
         vnicsSettingsModel.mtu = DEFAULT_MTU;
         vnicsSettingsModel.mtuSelectedType = "customMtu";
      }


      // One bulk fetch for all hosts; each result carries the host name, its provider reference,
      // net stack data, vnic feature flags and gateway-on-NIC support.
      Collection<DvpgHostVnicsData> hostsVnicsData =
            _queryBindingService.prepare(DvpgHostVnicsData.class).fetch(Arrays.asList(hostRefs));

      // Stays null when any host lacks multi-stack support, in which case getNetStackItems offers
      // only the default stack and the gateway models fall back to a single default-stack entry.
      ArrayList<NetStackInstance> supportedByAllHostsNetStacks = null;
      // Find only those net stack instances that are supported by all hosts.
      if (isMultiNetStackSupportedByAllHosts(hostsVnicsData)) {
         supportedByAllHostsNetStacks = getSupportedByAllHostsNetStacks(hostsVnicsData);
      }

      vnicsSettingsModel.netStackItems = getNetStackItems(supportedByAllHostsNetStacks);

      // By default, "Default TCP/IP stack" (or the first item (index 0)) from netStackItems list
      // should be selected.
      vnicsSettingsModel.selectedNetStackKey = vnicsSettingsModel.netStackItems.get(0).key;

      // The loop below only ever sets flags to false, on this object and on the settings model, so
      // one host lacking a feature clears it for the whole selection, and every host lacking it is
      // added to the matching incompatible list.
      DvpgHostVnicServicesData vnicsServicesData = new DvpgHostVnicServicesData();
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {

         // The short-circuit skips the stack lookup once an earlier host has already cleared the
         // flag; a host whose dedicated vMotion stack is in use makes vMotion unavailable on the
         // default stack for every host.
         if (vnicsSettingsModel.isVmotionVnicAvailOnDefaultStack
               && !isServiceAvailableOnDefaultStack(VirtualNicManager.NicType.vmotion, hostVnicsData)) {
            vnicsSettingsModel.isVmotionVnicAvailOnDefaultStack = false;
         }

         if (vnicsSettingsModel.isProvVnicAvailOnDefaultStack
               && !isServiceAvailableOnDefaultStack(VirtualNicManager.NicType.vSphereProvisioning,
                     hostVnicsData)) {
            vnicsSettingsModel.isProvVnicAvailOnDefaultStack = false;
         }

         // Gateway-on-NIC support must hold on every host; one host without it means no gateway
         // models are built after the loop.
         if (!hostVnicsData.gatewayOnNicSupported) {
            vnicsSettingsModel.gatewayOnNicSupported = false;
         }

         // Hosts with no net stack data are not listed as IPv6 or multi-stack incompatible; only
         // hosts whose data explicitly reports false are.
         if (hostVnicsData.netStackData != null) {
            NetStackData netStackData = hostVnicsData.netStackData;
            if (!netStackData.ipv6Enabled) {
               vnicsSettingsModel.isIpv6Enabled = false;
               vnicsSettingsModel.ipv6IncompatibleHosts.add(createHostInfo(hostVnicsData));
            }

            if (!netStackData.multipleNetworkStackInstanceSupported) {
               vnicsSettingsModel.multipleNetStackSupported = false;
               vnicsSettingsModel.multipleNetStackIncompatibleHosts.add(createHostInfo(
                     hostVnicsData));
            }
         }

         // As with stack data, a host without feature data leaves the service flags untouched and
         // is not listed as incompatible.
         if (hostVnicsData.hostVnicFeatures != null) {
            if (!hostVnicsData.hostVnicFeatures.isProvisioningNfcTrafficSupported) {
               vnicsServicesData.isProvisioningNfcTrafficSupported = false;
               vnicsServicesData.provisioningNfsIncompatibleHosts.add(createHostInfo(
                     hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVsanSupported) {
               vnicsServicesData.isVsanSupported = false;
               vnicsServicesData.vsanTrafficIncompatibleHosts.add(createHostInfo(hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVrTrafficSupported) {
               vnicsServicesData.isVrTrafficSupported = false;
               vnicsServicesData.vrTrafficIncompatibleHosts.add(createHostInfo(hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVrNfcTrafficSupported) {
               vnicsServicesData.isVrNfcTrafficSupported = false;
               vnicsServicesData.vrNfcTrafficIncompatibleHosts.add(createHostInfo(hostVnicsData));
            }
         }
      }

      // Runs only after the loop has seen every host, so the gateway models exist only when all
      // hosts support a gateway on the NIC.
      if (vnicsSettingsModel.gatewayOnNicSupported) {
         vnicsSettingsModel.gatewayModels =
               getHostGatewayModelsForSupportedNetStacks(hostsVnicsData,
                     supportedByAllHostsNetStacks);
      }

      vnicsSettingsModel.supportedServices = getSupportedServices(vnicsServicesData);

      return vnicsSettingsModel;
   }

   /**
    * Produces one gateway model per stack shared by all hosts, in that list's order, or a single
    * default-stack model when the list is null or empty. Example: shared keys [defaultTcpipStack,
    * vmotion] with three hosts give two models, each holding three host entries.
    */
   private ArrayList<DvpgAddVnicsGatewayModel> getHostGatewayModelsForSupportedNetStacks(
         Collection<DvpgHostVnicsData> hostsVnicsData,
         ArrayList<NetStackInstance> supportedByAllHostNetStackInstances) {

      ArrayList<DvpgAddVnicsGatewayModel> gatewayModels = new ArrayList<DvpgAddVnicsGatewayModel>();
      if (ArrayUtil.isNullOrEmpty(supportedByAllHostNetStackInstances)) {
         gatewayModels.add(getHostGatewayModelsByNetStack(null, hostsVnicsData));
      } else {
         for (NetStackInstance netStackInstance : supportedByAllHostNetStackInstances) {
            gatewayModels.add(getHostGatewayModelsByNetStack(netStackInstance, hostsVnicsData));
         }
      }
      return gatewayModels;
   }

   private DvpgAddVnicsGatewayModel getHostGatewayModelsByNetStack(
         NetStackInstance netStackInstance, Collection<DvpgHostVnicsData> hostsVnicsData) {

      DvpgAddVnicsGatewayModel gatewayModelByNetStack = new DvpgAddVnicsGatewayModel();
      // A null instance stands for the default stack, keyed by the enum constant's name so it can
      // be matched against instance keys below.
      gatewayModelByNetStack.netStackKey =
            netStackInstance != null ? netStackInstance.key
                  : NetStackInstance.SystemStackKey.defaultTcpipStack
                        .name();
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         DvpgHostNetStackGatewayModel hostGatewayModel = new DvpgHostNetStackGatewayModel();

         hostGatewayModel.hostInfo = new DvpgHostInfoModel();
         hostGatewayModel.hostInfo.hostName = hostVnicsData.name;
         // The provider must be a ManagedObjectReference here, otherwise the cast throws
         // ClassCastException.
         hostGatewayModel.hostInfo.hostRef =
               (ManagedObjectReference) hostVnicsData.provider;

         hostGatewayModel.isMultiNetStackInstanceSupported =
               hostVnicsData.netStackData != null
                     && hostVnicsData.netStackData.multipleNetworkStackInstanceSupported;

         // Multi-stack hosts take gateways from their own instance whose key matches this model's
         // stack, leaving them unset if that instance or its route config is missing. Other hosts
         // use the host-wide route config whatever the stack key, so their addresses repeat under
         // every stack model.
         if (hostVnicsData.netStackData != null) {
            if (hostVnicsData.netStackData.multipleNetworkStackInstanceSupported) {
               NetStackInstance netStackInstanceByKey =
                     getNetStackInstanceByKey(gatewayModelByNetStack.netStackKey,
                           hostVnicsData.netStackData.netStackInstances);
               if (netStackInstanceByKey != null
                     && netStackInstanceByKey.ipRouteConfig != null) {
                  hostGatewayModel.ipv4GatewayAddress =
                        netStackInstanceByKey.ipRouteConfig.defaultGateway;
                  hostGatewayModel.ipv6GatewayAddress =
                        netStackInstanceByKey.ipRouteConfig.ipV6DefaultGateway;
               }
            } else if (hostVnicsData.netStackData.hostRouteConfig != null) {
               hostGatewayModel.ipv4GatewayAddress =
                     hostVnicsData.netStackData.hostRouteConfig.defaultGateway;
               hostGatewayModel.ipv6GatewayAddress =
                     hostVnicsData.netStackData.hostRouteConfig.ipV6DefaultGateway;
            }
         }
         gatewayModelByNetStack.hostGatewayModels.add(hostGatewayModel);
      }

      return gatewayModelByNetStack;
   }

   /**
    * Builds a fixed list of seven services in display order; keys are NicType enum names and names
    * are localized strings. vMotion, fault tolerance logging and management are always marked
    * supported with no incompatible hosts, while the other four take their flag and host list from
    * the per-host loop.
    */
   private ArrayList<DvpgHostVnicServiceModel> getSupportedServices(
         DvpgHostVnicServicesData vnicsServicesData) {

      ArrayList<DvpgHostVnicServiceModel> supportedServices =
            new ArrayList<DvpgHostVnicServiceModel>();

      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.vmotion.name(),
            NetworkStringUtil.getString("addVnics.services.vMotion"), true, null));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.vSphereProvisioning.name(),
            NetworkStringUtil
                  .getString("addVnics.services.provisioningNfcTraffic"),
            vnicsServicesData.isProvisioningNfcTrafficSupported,
            vnicsServicesData.provisioningNfsIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.faultToleranceLogging.name(),
            NetworkStringUtil.getString("addVnics.services.ftLogging"), true, null));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.management.name(),
            NetworkStringUtil.getString("addVnics.services.mngTraffic"), true, null));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.vSphereReplication.name(),
            NetworkStringUtil.getString("addVnics.services.vrTraffic"),
            vnicsServicesData.isVrTrafficSupported,
            vnicsServicesData.vrTrafficIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.vSphereReplicationNFC.name(),
            NetworkStringUtil.getString("addVnics.services.vrNfcTraffic"),
            vnicsServicesData.isVrNfcTrafficSupported,
            vnicsServicesData.vrNfcTrafficIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(VirtualNicManager.NicType.vsan.name(),
            NetworkStringUtil.getString("addVnics.services.vsan"),
            vnicsServicesData.isVsanSupported,
            vnicsServicesData.vsanTrafficIncompatibleHosts));

      return supportedServices;
   }

   private DvpgHostVnicServiceModel createVnicServiceModel(String key, String name,
         boolean isSupported, ArrayList<DvpgHostInfoModel> incompatibleHosts) {

      DvpgHostVnicServiceModel serviceModel = new DvpgHostVnicServiceModel();
      serviceModel.key = key;
      serviceModel.name = name;
      serviceModel.isSupported = isSupported;
      // With null, the model keeps whatever incompatibleHosts value it is created with.
      if (incompatibleHosts != null) {
         serviceModel.incompatibleHosts = incompatibleHosts;
      }

      return serviceModel;
   }

   /**
    * Instances with a null or empty key are skipped. The default stack is inserted at index 0 and
    * the rest are appended, keeping their order; for example [vmotion, defaultTcpipStack, custom]
    * becomes [defaultTcpipStack, vmotion, custom], which is why the caller can select item 0.
    */
   private ArrayList<NetStackItem> getNetStackItems(
         ArrayList<NetStackInstance> supportedByAllHostNetStackInstances) {

      ArrayList<NetStackItem> netStackItems = new ArrayList<NetStackItem>();
      if (!ArrayUtil.isNullOrEmpty(supportedByAllHostNetStackInstances)) {
         for (NetStackInstance netStackInstance : supportedByAllHostNetStackInstances) {
            if (!StringUtil.isNullOrEmpty(netStackInstance.key)) {
               NetStackItem netStackItem = new NetStackItem();
               netStackItem.name = NetStackUtil.getNetStackInstanceName(netStackInstance);
               netStackItem.key = netStackInstance.key;
               netStackItem.isSystemStack =
                     NetStackUtil.isSystemStackKeyValue(netStackInstance.key);
               if (NetStackUtil.isDefaultNetStackInstance(netStackInstance.key)) {
                  // Default TCP/IP stack has to be first item in the list.
                  netStackItems.add(0, netStackItem);
               } else {
                  netStackItems.add(netStackItem);
               }
            }
         }
      } else {
         // Return at least the "Default TCP/IP stack" when no other net stack were found.
         NetStackItem defaultNetStackItem = new NetStackItem();
         // The fallback item is marked as a system stack and uses the default stack's enum key and
         // localized name.
         defaultNetStackItem.isSystemStack = true;
         defaultNetStackItem.key =
               NetStackInstance.SystemStackKey.defaultTcpipStack.toString();
         defaultNetStackItem.name =
               NetworkStringUtil.getString("NetStackInstance.defaultStackName");
         netStackItems.add(defaultNetStackItem);
      }
      return netStackItems;
   }

   /**
    * Stops at the first host with no stack data or without multi-stack support; an empty
    * collection gives true.
    */
   private boolean isMultiNetStackSupportedByAllHosts(
         Collection<DvpgHostVnicsData> hostsVnicsData) {

      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         if (hostVnicsData.netStackData == null
               || !hostVnicsData.netStackData.multipleNetworkStackInstanceSupported) {
            return false;
         }
      }
      return true;
   }

   /**
    * Intersects the stack keys of all hosts and returns the first host's instance objects for the
    * surviving keys, so names and route configs in the result come from that host. Example: keys
    * [defaultTcpipStack, vmotion, custom] on the first host and [defaultTcpipStack, vmotion] on
    * another give those first two instances. Any host without stack instances makes the result
    * null.
    */
   private ArrayList<NetStackInstance> getSupportedByAllHostsNetStacks(
         Collection<DvpgHostVnicsData> hostsVnicsData) {
      // The first host is visited again in the loop below; intersecting its keys with themselves
      // leaves the list unchanged.
      DvpgHostVnicsData firstHostVnicData = hostsVnicsData.iterator().next();
      if (firstHostVnicData == null || firstHostVnicData.netStackData == null
            || ArrayUtil.isNullOrEmpty(firstHostVnicData.netStackData.netStackInstances)) {
         return null;
      }

      HashMap<String, NetStackInstance> netStackKeyToInstanceMap =
            new HashMap<String, NetStackInstance>();
      NetStackInstance[] netStackInstances =
            firstHostVnicData.netStackData.netStackInstances;
      for (NetStackInstance netStackInstance : netStackInstances) {
         // Lets the surviving keys be turned back into the first host's instance objects after the
         // intersection.
         netStackKeyToInstanceMap.put(netStackInstance.key, netStackInstance);
      }

      List<String> supportedNetStackKeys = getNetStackInstanceKeys(netStackInstances);
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         NetStackData netStackData = hostVnicsData.netStackData;
         if (netStackData == null
               || ArrayUtil.isNullOrEmpty(netStackData.netStackInstances)) {
            return null;
         }

         // Update the net stack list with the intersection of their keys.
         ArrayList<String> netStackInstanceKeys =
               getNetStackInstanceKeys(netStackData.netStackInstances);
         // retainAll removes keys absent on this host and keeps the remaining keys in the first
         // host's order.
         supportedNetStackKeys.retainAll(netStackInstanceKeys);
      }

      ArrayList<NetStackInstance> supportedNetStackInstances =
            new ArrayList<NetStackInstance>();
      for (String netStackKey : supportedNetStackKeys) {
         supportedNetStackInstances.add(netStackKeyToInstanceMap.get(netStackKey));
      }

      return supportedNetStackInstances;
   }

   /**
    * Returns an empty list rather than null for a null or empty array, so callers can call
    * retainAll on the result directly.
    */
   private ArrayList<String> getNetStackInstanceKeys(
         NetStackInstance[] netStackInstances) {
      ArrayList<String> netStackInstanceKeys = new ArrayList<String>();
      if (ArrayUtil.isNullOrEmpty(netStackInstances)) {
         return netStackInstanceKeys;
      }
      for (NetStackInstance netStackInstance : netStackInstances) {
         netStackInstanceKeys.add(netStackInstance.key);
      }
      return netStackInstanceKeys;
   }

   /**
    * Linear search returning the first instance whose key equals netStackKey; gives null when the
    * array is empty, the key is empty, or nothing matches.
    */
   private NetStackInstance getNetStackInstanceByKey(String netStackKey,
         NetStackInstance[] netStackInstances) {
      if (ArrayUtil.isNullOrEmpty(netStackInstances)
            || StringUtil.isNullOrEmpty(netStackKey)) {
         return null;
      }

      for (NetStackInstance netStackInstance : netStackInstances) {
         if (netStackKey.equals(netStackInstance.key)) {
            return netStackInstance;
         }
      }
      return null;
   }

   /**
    * Each call creates a new object, so a host failing several checks appears as separate entries
    * in each incompatible list.
    */
   private DvpgHostInfoModel createHostInfo(DvpgHostVnicsData hostData) {
      DvpgHostInfoModel hostInfoModel = new DvpgHostInfoModel();
      hostInfoModel.hostName = hostData.name;
      hostInfoModel.hostRef = (ManagedObjectReference) hostData.provider;
      return hostInfoModel;
   }

   /**
    * Maps vmotion and vSphereProvisioning to their same-named system stacks; any other service has
    * no dedicated stack and counts as available. Missing stack data or runtime info also counts as
    * available, so false comes only when VnicUtils reports that dedicated stack in use on this
    * host.
    */
   private boolean isServiceAvailableOnDefaultStack(VirtualNicManager.NicType serviceType,
         DvpgHostVnicsData hostVnicsData) {
      NetStackInstance.SystemStackKey netStack = null;
      switch (serviceType) {
      case vmotion:
         netStack = NetStackInstance.SystemStackKey.vmotion;
         break;
      case vSphereProvisioning:
         netStack = NetStackInstance.SystemStackKey.vSphereProvisioning;
         break;
      default:
         break;
      }
      return netStack == null
            || hostVnicsData.netStackData == null
            || hostVnicsData.netStackData.netStackInstanceRuntimeInfo == null
            || !VnicUtils
                  .isNetStackInUse(netStack.name(),
                        hostVnicsData.netStackData.netStackInstanceRuntimeInfo);
   }
}
