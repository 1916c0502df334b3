/*
 * Builds the settings model for adding virtual NICs through a distributed port group to a set of
 * hosts. It fetches the port group's data and each host's NIC data through the query binding
 * service, then combines them. The combined data gives the label and MTU defaults, the network
 * stacks common to every host, per-service compatibility flags with lists of incompatible hosts,
 * and default gateway addresses per stack. The only public method, getHostVnicsSettingsModel,
 * drives every private helper. The only state kept between calls is the injected query service.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.NetStackInstance.SystemStackKey;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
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
import com.vmware.vsphere.client.h5.network.host.vnic.impl.VnicParser;
import com.vmware.vsphere.client.h5.network.host.vnic.impl.VnicUtils;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Property provider whose single annotated method returns the add-NICs settings model for a port
 * group and a chosen set of hosts.
 */
public class DvpgAddVnicsPropertyProvider implements PropertyProviderBean {

   /**
    * MTU used when the port group has no switch data to take the maximum MTU from.
    */
   private static final int DEFAULT_MTU = 1500;
   /**
    * Used for both fetches in getHostVnicsSettingsModel: one for the port group, one for the whole
    * host list.
    */
   private QueryBindingService _queryBindingService;

   public DvpgAddVnicsPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Served as the addvnics/hostVnicsSettingsModel property of a DistributedVirtualPortgroup.
    * Every per-host check in the loop below only ever clears flags or appends hosts, never sets a
    * flag back to true. Each result therefore means "true for every host" only if the model starts
    * those flags true. The hostRefs array must be non-null, because Arrays.asList would throw on a
    * null array.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup",
         propertyNamespace = "addvnics",
         property = "hostVnicsSettingsModel")
   public DvpgHostVnicsSettingsModel getHostVnicsSettingsModel(
         ManagedObjectReference dvpgRef, final ManagedObjectReference[] hostRefs) {

      DvpgHostVnicsSettingsModel vnicsSettingsModel =
            new DvpgHostVnicsSettingsModel();

      // 1. Set network label

      DvpgAddVnicsData dvpgData =
            _queryBindingService.prepare(DvpgAddVnicsData.class).fetch(dvpgRef);

      // The port group key is copied as fetched; no check is made that dvpgRef resolved to data.
      vnicsSettingsModel.dvpgKey = dvpgData.key;

      // With switch data the label combines the port group name and the switch name through the
      // addVnics.networkLabelFormat string; without it the label is the bare port group name.
      String networkLabel = dvpgData.dvsData != null ? NetworkStringUtil.getString(
            "addVnics.networkLabelFormat", dvpgData.name, dvpgData.dvsData.dvsName) : dvpgData.name;

      // Unescaping runs after formatting, so escaped characters in both the port group and switch
      // names are turned back to plain text.
      networkLabel = MixedUtil.unescapeVimEntityNameSpecialChars(networkLabel);

      vnicsSettingsModel.networkLabel = networkLabel;
      if (dvpgData.dvsData != null) {
         vnicsSettingsModel.dvsUuid = dvpgData.dvsData.dvsUuid;
      }

      // 2. Check MTU and add corresponding default value
      vnicsSettingsModel.isDvsMtuAvailable = true;
      // The flag was set true on the line above, so this branch depends only on whether switch
      // data exists. With no switch data the model gets mtu 1500 and customMtu. With switch data
      // it takes dvsMaxMtu and switchMtu; a missing mtuCapability then leaves the min and max
      // bounds at the model's defaults.
      if (vnicsSettingsModel.isDvsMtuAvailable && dvpgData.dvsData != null) {

         if (dvpgData.dvsData.mtuCapability != null) {
            vnicsSettingsModel.minMtuSupported = dvpgData.dvsData.mtuCapability.minMtuSupported;
            vnicsSettingsModel.maxMtuSupported = dvpgData.dvsData.mtuCapability.maxMtuSupported;
         }

         // The selected MTU is the switch's maximum, not the host or default value.
         vnicsSettingsModel.mtu = dvpgData.dvsData.dvsMaxMtu;
         vnicsSettingsModel.mtuSelectedType = "switchMtu";
      } else {
         vnicsSettingsModel.mtu = DEFAULT_MTU;
         vnicsSettingsModel.mtuSelectedType = "customMtu";
      }

      // One DvpgHostVnicsData per host reference; the loops below read name, provider,
      // netStackData, hostVnicFeatures and vnicManagerInfo from each.
      Collection<DvpgHostVnicsData> hostsVnicsData =
               _queryBindingService.prepare(DvpgHostVnicsData.class).fetch(Arrays.asList(hostRefs));

      // Stays null unless every host supports multiple stack instances. Null is how the helpers
      // below recognize legacy hosts and fall back to the single default stack.
      ArrayList<NetStackInstance> supportedByAllHostsNetStacks = null;
      // getNetStackItems puts the default stack first whenever it is in the list, and uses a
      // single default item when given null. Taking element 0 as the selection therefore picks the
      // default stack in both of those cases.
      if(isMultiNetStackSupportedByAllHosts(hostsVnicsData)) {
         // Get NetStacks supported by all hosts
         supportedByAllHostsNetStacks = getSupportedByAllHostsNetStacks(hostsVnicsData);
      }

      // Get Netstacks supported across all hosts
      vnicsSettingsModel.netStackItems = getNetStackItems(supportedByAllHostsNetStacks);
      // Choose the first NetStack instance to be the selected one by default
      vnicsSettingsModel.selectedNetStackKey = vnicsSettingsModel.netStackItems.get(0).key;

      // Collects, across all hosts, which optional services every host can carry, plus the hosts
      // that block each one; getSupportedServices turns it into the service list.
      DvpgHostVnicServicesData vnicsServicesData = new DvpgHostVnicServicesData();
      // Iterate over all hosts
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         // Check if vSphere vMotion service is available on default netstack on current host
         if (vnicsSettingsModel.isVmotionVnicAvailOnDefaultStack) {
            // The check only runs while the flag is still true, so after the first host that fails
            // it, later hosts are skipped and the flag stays false.
            boolean isVmotionVnicAvailOnDefaultStack =
                  isServiceAvailableOnDefaultStack(NicType.vmotion, hostVnicsData);
            vnicsSettingsModel.isVmotionVnicAvailOnDefaultStack = isVmotionVnicAvailOnDefaultStack;
         }

         // Check if vSphere Provisioning service is available default netstack on current host
         if (vnicsSettingsModel.isProvVnicAvailOnDefaultStack) {
            // Same short-circuit pattern as the vMotion check, using the provisioning stack.
            boolean isProvVnicAvailOnDefaultStack =
                  isServiceAvailableOnDefaultStack(NicType.vSphereProvisioning, hostVnicsData);
            vnicsSettingsModel.isProvVnicAvailOnDefaultStack = isProvVnicAvailOnDefaultStack;
         }

         // Check if gateway can be set for vmks attached to host
         if (!hostVnicsData.gatewayOnNicSupported) {
            // A single host without gateway-on-NIC support turns gateway editing off for the whole
            // batch, which also skips building gatewayModels below.
            vnicsSettingsModel.gatewayOnNicSupported = false;
         }

         // Check if IPv6 networking is supported on host
         if (hostVnicsData.netStackData != null) {
            // A host with null netStackData is not added to either the IPv6 or the multi-stack
            // incompatible list here.
            NetStackData netStackData = hostVnicsData.netStackData;
            if (!netStackData.ipv6Enabled) {
                  // Incompatible for ipv6 networking
                  vnicsSettingsModel.isIpv6Enabled = false;
                  vnicsSettingsModel.ipv6IncompatibleHosts
                        .add(createHostInfo(hostVnicsData));
            }

            // Such a host also makes isMultiNetStackSupportedByAllHosts false, which is why the
            // stack intersection above was skipped.
            if (!netStackData.multipleNetworkStackInstanceSupported) {
               // Incompatible for multiple NetStack instance feature
               vnicsSettingsModel.multipleNetStackSupported = false;
               vnicsSettingsModel.multipleNetStackIncompatibleHosts
                     .add(createHostInfo(hostVnicsData));
            }
         }

         // When hostVnicFeatures is null, the host is not counted against any of these four
         // services.
         if (hostVnicsData.hostVnicFeatures != null) {
            if (!hostVnicsData.hostVnicFeatures.isProvisioningNfcTrafficSupported ) {
               // Incompatible for provisioning NFC traffic
               vnicsServicesData.isProvisioningNfcTrafficSupported = false;
               // The host goes into provisioningNfsIncompatibleHosts, which getSupportedServices
               // attaches to the provisioning entry.
               vnicsServicesData.provisioningNfsIncompatibleHosts
                     .add(createHostInfo(hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVsanSupported) {
               // Incompatible for VSAN traffic
               vnicsServicesData.isVsanSupported = false;
               vnicsServicesData.vsanTrafficIncompatibleHosts
                     .add(createHostInfo(hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVrTrafficSupported) {
               // Incompatible for VR traffic
               vnicsServicesData.isVrTrafficSupported = false;
               vnicsServicesData.vrTrafficIncompatibleHosts
                     .add(createHostInfo(hostVnicsData));
            }
            if (!hostVnicsData.hostVnicFeatures.isVrNfcTrafficSupported) {
               // Incompatible for VR NFC traffic
               vnicsServicesData.isVrNfcTrafficSupported = false;
               vnicsServicesData.vrNfcTrafficIncompatibleHosts
                     .add(createHostInfo(hostVnicsData));
            }
         }

         // Unlike hostVnicFeatures, a missing vnicManagerInfo counts the host as incompatible for
         // backup NFC, NVMe over TCP and NVMe over RDMA alike.
         if (hostVnicsData.vnicManagerInfo == null ||
                  !VnicParser.isVsphereBackupNfcTrafficSupported(hostVnicsData.vnicManagerInfo)) {
            vnicsServicesData.isVsphereBackupNfcTrafficSupported = false;
            vnicsServicesData.vSphereBackupNfcTrafficIncompatibleHosts
                  .add(createHostInfo(hostVnicsData));
         }

         if (hostVnicsData.vnicManagerInfo == null ||
                  !VnicParser.isNvmeTcpTrafficSupported(hostVnicsData.vnicManagerInfo)) {
            // Same rule as backup NFC: null manager info or a negative parser answer blocks the
            // service.
            vnicsServicesData.isNvmeTcpTrafficSupported = false;
            vnicsServicesData.nvmeTcpTrafficIncompatibleHosts
                  .add(createHostInfo(hostVnicsData));
         }

         if (hostVnicsData.vnicManagerInfo == null ||
                  !VnicParser.isNvmeRdmaTrafficSupported(hostVnicsData.vnicManagerInfo)) {
            // Same rule again, for the NVMe RDMA service.
            vnicsServicesData.isNvmeRdmaTrafficSupported = false;
            vnicsServicesData.nvmeRdmaTrafficIncompatibleHosts
                  .add(createHostInfo(hostVnicsData));
         }
      }

      // When any host lacks gateway support, gatewayModels keeps whatever default the model has.
      if (vnicsSettingsModel.gatewayOnNicSupported) {
         // Iterate over all hosts and get default gateway configuration
         vnicsSettingsModel.gatewayModels = getHostGatewayModelsForSupportedNetStacks(
               hostsVnicsData, supportedByAllHostsNetStacks);
      }

      // Services are keyed by their NicType names
      vnicsSettingsModel.supportedServices = getSupportedServices(vnicsServicesData);

      // The returned model carries the label, MTU choice, stack list and selection, compatibility
      // flags, gateways and services.
      return vnicsSettingsModel;
   }

   /**
    * Returns one gateway model per common stack instance, in intersection order. For a null or
    * empty intersection it returns a single model keyed to the default stack. For example, common
    * stacks [defaultTcpipStack, vmotion] give two models, each holding one entry per host.
    */
   private ArrayList<DvpgAddVnicsGatewayModel> getHostGatewayModelsForSupportedNetStacks(
         Collection<DvpgHostVnicsData> hostsVnicsData,
         ArrayList<NetStackInstance> supportedByAllHostNetStackInstances) {
      ArrayList<DvpgAddVnicsGatewayModel> gatewayModels = new ArrayList<>();

      if(CollectionUtils.isNotEmpty(supportedByAllHostNetStackInstances)){
         for(NetStackInstance netStackInstance : supportedByAllHostNetStackInstances) {
            gatewayModels.add(getHostGatewayModelsByNetStack(netStackInstance, hostsVnicsData));
         }
      } else {
         // Legacy gateways and NetStack model
         gatewayModels.add(getHostGatewayModelsByNetStack(null, hostsVnicsData));
      }

      return gatewayModels;
   }

   private DvpgAddVnicsGatewayModel getHostGatewayModelsByNetStack(
         NetStackInstance netStackInstance,
         Collection<DvpgHostVnicsData> hostsVnicsData) {
      DvpgAddVnicsGatewayModel gatewayModelByNetStack = new DvpgAddVnicsGatewayModel();
      // A null instance means legacy mode, so the model is keyed by the default TCP/IP stack's
      // enum name.
      gatewayModelByNetStack.netStackKey = netStackInstance != null
            ? netStackInstance.key : SystemStackKey.defaultTcpipStack.name();
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         DvpgHostNetStackGatewayModel hostGatewayModel = new DvpgHostNetStackGatewayModel();
         hostGatewayModel.hostInfo = new DvpgHostInfoModel();
         hostGatewayModel.hostInfo.hostName = hostVnicsData.name;
         // The host reference comes from the fetched item's provider, cast to a managed object
         // reference.
         hostGatewayModel.hostInfo.hostRef = (ManagedObjectReference) hostVnicsData.provider;

         // False when netStackData is missing, so such a host reads as legacy in the model.
         hostGatewayModel.isMultiNetStackInstanceSupported =
               hostVnicsData.netStackData != null
                     && hostVnicsData.netStackData.multipleNetworkStackInstanceSupported;

         if(hostVnicsData.netStackData != null) {
            // For a multi-stack host, the gateways come from that host's own instance with the
            // same key. A missing instance or route config leaves both addresses unset.
            if(hostVnicsData.netStackData.multipleNetworkStackInstanceSupported) {
               // Get gateways for the selected Netstack
               NetStackInstance netStackInstanceByKey =
                     getNetStackInstanceByKey(
                           gatewayModelByNetStack.netStackKey,
                           hostVnicsData.netStackData.netStackInstances);
               if (netStackInstanceByKey != null && netStackInstanceByKey.ipRouteConfig != null) {
                  hostGatewayModel.ipv4GatewayAddress =
                        netStackInstanceByKey.ipRouteConfig.defaultGateway;
                  hostGatewayModel.ipv6GatewayAddress =
                        netStackInstanceByKey.ipRouteConfig.ipV6DefaultGateway;
               }
            } else {
               // Get Default ipv4 and ipv6 gateway addresses for the host
               if (hostVnicsData.netStackData.hostRouteConfig != null) {
                  // A legacy host has no per-stack routes, so its host-wide default gateways are
                  // used whatever stack key the model has.
                  hostGatewayModel.ipv4GatewayAddress =
                        hostVnicsData.netStackData.hostRouteConfig.defaultGateway;
                  hostGatewayModel.ipv6GatewayAddress =
                        hostVnicsData.netStackData.hostRouteConfig.ipV6DefaultGateway;
               }
            }
         }

         // Every host gets an entry, even one with no netStackData, whose addresses then stay
         // unset.
         gatewayModelByNetStack.hostGatewayModels.add(hostGatewayModel);
      }
      return gatewayModelByNetStack;
   }

   /**
    * Builds the service list in a fixed order. vMotion, fault tolerance logging and management are
    * always marked supported with no incompatible hosts. The other seven take their flag and host
    * list from vnicsServicesData.
    */
   private ArrayList<DvpgHostVnicServiceModel> getSupportedServices(
         DvpgHostVnicServicesData vnicsServicesData) {
      ArrayList<DvpgHostVnicServiceModel> supportedServices = new ArrayList<DvpgHostVnicServiceModel>();
      // Keys are NicType enum names, and display names come from NetworkStringUtil resource keys.
      supportedServices.add(createVnicServiceModel(NicType.vmotion.name(), NetworkStringUtil
            .getString("addVnics.services.vMotion"), true, null));
      supportedServices.add(createVnicServiceModel(NicType.vSphereProvisioning.name(),
            NetworkStringUtil.getString("addVnics.services.provisioningNfcTraffic"),
            vnicsServicesData.isProvisioningNfcTrafficSupported,
            vnicsServicesData.provisioningNfsIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(NicType.faultToleranceLogging.name(),
            NetworkStringUtil.getString("addVnics.services.ftLogging"), true, null));
      supportedServices.add(createVnicServiceModel(NicType.management.name(),
            NetworkStringUtil.getString("addVnics.services.mngTraffic"), true, null));
      supportedServices.add(createVnicServiceModel(NicType.vSphereReplication.name(),
            NetworkStringUtil.getString("addVnics.services.vrTraffic"),
            vnicsServicesData.isVrTrafficSupported,
            vnicsServicesData.vrTrafficIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(NicType.vSphereReplicationNFC.name(),
            NetworkStringUtil.getString("addVnics.services.vrNfcTraffic"),
            vnicsServicesData.isVrNfcTrafficSupported,
            vnicsServicesData.vrNfcTrafficIncompatibleHosts));
      supportedServices.add(createVnicServiceModel(NicType.vsan.name(),
            NetworkStringUtil.getString("addVnics.services.vsan"),
            vnicsServicesData.isVsanSupported,
            vnicsServicesData.vsanTrafficIncompatibleHosts));

      supportedServices.add(createVnicServiceModel(NicType.vSphereBackupNFC.name(),
            NetworkStringUtil.getString("addVnics.services.vsphere.backupNfc"),
            vnicsServicesData.isVsphereBackupNfcTrafficSupported,
            vnicsServicesData.vSphereBackupNfcTrafficIncompatibleHosts));

      supportedServices.add(createVnicServiceModel(NicType.nvmeTcp.name(),
            NetworkStringUtil.getString("addVnics.services.vsphere.nvmeTcp"),
            vnicsServicesData.isNvmeTcpTrafficSupported,
            vnicsServicesData.nvmeTcpTrafficIncompatibleHosts));

      supportedServices.add(createVnicServiceModel(NicType.nvmeRdma.name(),
            NetworkStringUtil.getString("addVnics.services.vsphere.nvmeRdma"),
            vnicsServicesData.isNvmeRdmaTrafficSupported,
            vnicsServicesData.nvmeRdmaTrafficIncompatibleHosts));

      return supportedServices;
   }

   /**
    * A null incompatibleHosts leaves the model's own default list in place instead of assigning
    * null.
    */
   private DvpgHostVnicServiceModel createVnicServiceModel(String key, String name,
         boolean isSupported, ArrayList<DvpgHostInfoModel> incompatibleHosts) {
      DvpgHostVnicServiceModel serviceModel = new DvpgHostVnicServiceModel();
      serviceModel.key = key;
      serviceModel.name = name;
      serviceModel.isSupported = isSupported;
      if (incompatibleHosts != null) {
         serviceModel.incompatibleHosts = incompatibleHosts;
      }

      return serviceModel;
   }

   /**
    * Turns the common stack instances into selectable items. Instances with empty keys are
    * skipped, and the default stack is moved to the front. For example, keys [vmotion,
    * defaultTcpipStack, custom] give items [defaultTcpipStack, vmotion, custom]. Null or empty
    * input gives a single default item.
    */
   private ArrayList<NetStackItem> getNetStackItems(
         ArrayList<NetStackInstance> supportedByAllHostNetStackInstances) {
      ArrayList<NetStackItem> netStackItems = new ArrayList<>();
      if(CollectionUtils.isNotEmpty(supportedByAllHostNetStackInstances)) {
         for (NetStackInstance netStackInstance : supportedByAllHostNetStackInstances) {
            // Skipping empty keys means the list can be shorter than the input.
            if (StringUtils.isNotEmpty(netStackInstance.key)) {
               NetStackItem netStackItem = new NetStackItem();
               netStackItem.name = NetStackUtil.getNetStackInstanceName(netStackInstance);
               netStackItem.key = netStackInstance.key;
               netStackItem.isSystemStack = NetStackUtil.isSystemStackKeyValue(netStackInstance.key);
               // Inserting at index 0 keeps the other instances in their original relative order
               // behind the default.
               if (NetStackUtil.isDefaultNetStackInstance(netStackInstance.key)) {
                  // Always place "Default Stack" instance at the first position
                  netStackItems.add(0, netStackItem);
               } else {
                  netStackItems.add(netStackItem);
               }
            }
         }
      } else {
         // Fallback for legacy hosts or an empty intersection, so the caller always has an element
         // to select.
         NetStackItem defaultNetStackItem = new NetStackItem();
         defaultNetStackItem.isSystemStack = true;
         defaultNetStackItem.key = SystemStackKey.defaultTcpipStack.toString();
         defaultNetStackItem.name = NetworkStringUtil.getString("NetStackInstance.defaultStackName");
         // Legacy hosts,
         // one default netstack instance is supported by all hosts by default
         netStackItems.add(defaultNetStackItem);
      }

      return netStackItems;
   }

   /**
    * Returns false at the first host with no netStackData or no multi-instance support. An empty
    * collection yields true, because the loop never runs.
    */
   private boolean isMultiNetStackSupportedByAllHosts(Collection<DvpgHostVnicsData> hostsVnicsData) {
      for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
         if (hostVnicsData.netStackData == null ||
               !hostVnicsData.netStackData.multipleNetworkStackInstanceSupported) {
            return false;
         }
      }
      return true;
   }

   /**
    * Intersects stack instance keys across hosts. It returns the first host's instance objects for
    * the common keys, or null if any host, including the first, reports no instances. Expects at
    * least one host, because it reads the first element with next().
    */
   private ArrayList<NetStackInstance> getSupportedByAllHostsNetStacks(
         Collection<DvpgHostVnicsData> hostsVnicsData) {

      DvpgHostVnicsData firstHostVnicData = hostsVnicsData.iterator().next();
      if (firstHostVnicData != null
            && firstHostVnicData.netStackData != null
            && !ArrayUtils.isEmpty(firstHostVnicData.netStackData.netStackInstances)) {
         // Intersect supported netstack instances by their keys
         // Map from netstack instance key to instance
         HashMap<String, NetStackInstance> netStackKeyToInstanceMap = new HashMap<>();

         // Get netstack instances from first host
         NetStackInstance [] netStackInstances = firstHostVnicData.netStackData.netStackInstances;
         // Keys map to the first host's instances. If a key repeats, the later instance replaces
         // the earlier one in the map.
         for(NetStackInstance netStackInstance : netStackInstances) {
            netStackKeyToInstanceMap.put(netStackInstance.key, netStackInstance);
         }

         // List of netstack keys supported across all hosts
         List<String> supportedNetStackKeys = getNetStackInstanceKeys(netStackInstances);
         // Iterate over all hosts and intersect the supported netstack keys
         // with the ones supported by current host
         for (DvpgHostVnicsData hostVnicsData : hostsVnicsData) {
            // The loop includes the first host again; intersecting its keys with themselves
            // changes nothing.
            NetStackData netStackData = hostVnicsData.netStackData;
            // One host without instances makes the whole result null, the legacy signal, even if
            // the others agree.
            if (netStackData != null && !ArrayUtils.isEmpty(netStackData.netStackInstances)) {

               // Get current host netstack keys
               ArrayList<String> netStackInstanceKeys =
                     getNetStackInstanceKeys(netStackData.netStackInstances);

               // retainAll keeps the first host's order. For example, [default, vmotion, custom]
               // retained against [default, custom] gives [default, custom].
               supportedNetStackKeys.retainAll(netStackInstanceKeys);
            } else {
               // Return null in case of legacy netstack instance support
               return null;
            }
         }

         ArrayList<NetStackInstance> supportedNetStackInstances = new ArrayList<>();
         // Get the instances of the intersection
         for(String netStackKey : supportedNetStackKeys) {
            // Instances come from the first host's map, so names and route data in the result
            // reflect that host.
            supportedNetStackInstances.add(netStackKeyToInstanceMap.get(netStackKey));
         }

         return supportedNetStackInstances;
      }

      // Return null in case of legacy netstack instance support
      return null;
   }

   /**
    * Keys are returned in array order, duplicates included; a null or empty array gives an empty
    * list, not null.
    */
   private ArrayList<String> getNetStackInstanceKeys(NetStackInstance[] netStackInstances) {
      ArrayList<String> netStackInstanceKeys = new ArrayList<String>();
      if(ArrayUtils.isEmpty(netStackInstances)) {
         return netStackInstanceKeys;
      }
      for(NetStackInstance netStackInstance : netStackInstances) {
         netStackInstanceKeys.add(netStackInstance.key);
      }
      return netStackInstanceKeys;
   }

   /**
    * Linear search for the first instance whose key equals netStackKey. A null or empty array, or
    * an empty key, returns null straight away.
    */
   private NetStackInstance getNetStackInstanceByKey(String netStackKey,
         NetStackInstance[] netStackInstances) {
      if(ArrayUtils.isEmpty(netStackInstances) || StringUtils.isEmpty(netStackKey)) {
         return null;
      }

      for(NetStackInstance netStackInstance : netStackInstances) {
         // Comparing from netStackKey, which is known non-empty here, means an instance with a
         // null key is just a non-match.
         if(netStackKey.equals(netStackInstance.key)) {
            return netStackInstance;
         }
      }

      return null;
   }

   /**
    * Builds the name-and-reference pair used in every incompatible-host list.
    */
   private DvpgHostInfoModel createHostInfo(DvpgHostVnicsData hostData) {
      DvpgHostInfoModel hostInfoModel = new DvpgHostInfoModel();
      hostInfoModel.hostName = hostData.name;
      hostInfoModel.hostRef = (ManagedObjectReference) hostData.provider;
      return hostInfoModel;
   }

   /**
    * A service counts as available on the default stack unless its own system stack is reported in
    * use on the host. Services other than vMotion and provisioning always count as available. For
    * those two services, a null netStackData also counts as available.
    */
   private boolean isServiceAvailableOnDefaultStack(NicType serviceType,
         DvpgHostVnicsData hostVnicsData) {
      NetStackInstance.SystemStackKey netStack = null;

      // Only vMotion and provisioning map to a system stack key; every other type leaves netStack
      // null.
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

      // The checks run left to right and stop at the first true test. Other services never reach
      // netStackData. A host with missing runtime info also counts as available, and only a
      // positive in-use answer from VnicUtils makes the result false.
      return netStack == null
            || hostVnicsData.netStackData == null
            || hostVnicsData.netStackData.netStackInstanceRuntimeInfo == null
            || !VnicUtils.isNetStackInUse(netStack.name(),hostVnicsData.netStackData.netStackInstanceRuntimeInfo);
   }
}
