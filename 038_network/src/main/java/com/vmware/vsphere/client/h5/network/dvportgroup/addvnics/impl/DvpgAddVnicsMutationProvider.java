/*
 * Turns a request to add VMkernel adapters on a distributed port group into one tree of command
 * specs and submits it through the mutation service. apply first builds one adapter spec per host
 * from the request, then fetches each host's network-system, adapter-manager and vSAN-system
 * references and its routing state. For each host it builds a linear chain: the add-adapter
 * command, then one command per enabled traffic service, then an optional host routing update.
 * appendCommandSpec makes each step the sole dependent of the one before, so chains grow only from
 * their tail, and all chains hang under a root spec aimed at the port group.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.DvpgAddVnicsSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostConfigManagerData;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicIpModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgVnicsIpSettingsModel;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;
import com.vmware.vsphere.client.network.host.api.spec.AddVirtualNicCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicServiceCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.SetVirtualNicVsanServiceCommandSpec;
import com.vmware.vsphere.client.network.host.api.spec.UpdateHostRoutingCommandSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DvpgAddVnicsMutationProvider implements MutationProvider {

   /**
    * Runs the finished command tree against the port group.
    */
   private final MutationService _mutationService;
   /**
    * Fetches per-host manager references and routing data for the hosts named in the request.
    */
   private final QueryBindingService _queryBindingService;

   public DvpgAddVnicsMutationProvider(MutationService mutationService,
         QueryBindingService queryBindingService) {
      _mutationService = mutationService;
      _queryBindingService = queryBindingService;
   }

   /**
    * Returns whatever the mutation service reports for the whole tree; this method only builds
    * specs and does no host calls itself.
    */
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgAddVnicsSpec spec) {
      Map<ManagedObjectReference, VirtualNic.Specification> hostToVnicSpecMap =
            buildHostToVnicSpecMap(spec);
      // Only the hosts keyed in the map are fetched, so the fetched data decides which hosts get a
      // command chain.
      Collection<DvpgHostConfigManagerData> hostsData = _queryBindingService
            .prepare(DvpgHostConfigManagerData.class).fetch(
                  hostToVnicSpecMap.keySet());

      DummyCommandSpec commandSpec = new DummyCommandSpec();
      // The root spec does no work of its own and only carries the per-host chains as its
      // dependents.
      commandSpec.mor = dvpgRef;

      List<BaseCommandSpec> addVnicCommandSpecs = new ArrayList<BaseCommandSpec>();

      for (DvpgHostConfigManagerData hostData : hostsData) {
         ManagedObjectReference hostRef = (ManagedObjectReference) hostData.provider;
         // The host reference from the fetched data is the key the request used, so the lookup
         // finds that host's adapter spec.
         VirtualNic.Specification vnicSpec = hostToVnicSpecMap.get(hostRef);
         AddVirtualNicCommandSpec addVnicCommandSpec = createAddVnicCommandSpec(
               hostData.networkSystemRef, vnicSpec);

         BaseCommandSpec vnicServiceCommandSpec = null;

         // Traffic services are enabled only for adapters on the default TCP/IP stack or when no
         // stack key is given; adapters on other stacks get no service commands.
         if (spec.netStackInstanceKey == null
               || spec.netStackInstanceKey
               .equals(NetStackInstance.SystemStackKey.defaultTcpipStack.name())) {
            // Returns the tail of the service chain, or the add-adapter spec itself when no
            // service was added, so the routing update can be hung from the end.
            vnicServiceCommandSpec = createVnicServiceCommandSpecs(addVnicCommandSpec,
                  hostData.vnicManagerRef, hostData.vsanSystemRef, spec.vnicSettingsSpec);
         }

         // A "netStack" gateway type is applied by updating host or stack routing; a "manually"
         // type is instead carried inside the adapter spec by createIpRouteSpec.
         if ("netStack".equals(spec.ipSettingsSpec.defaultGatewayType) || "netStack"
               .equals(spec.ipSettingsSpec.ipV6DefaultGatewayType)) {

            // Skips the routing update when the requested gateways already match what the host or
            // stack has.
            boolean hasGatewayChanged = isHostGatewayChanged(spec.ipSettingsSpec.defaultGateway,
                  spec.ipSettingsSpec.ipV6DefaultGateway,
                  spec.netStackInstanceKey, hostData.multipleNetworkStackInstanceSupported, hostData
                        .netStackInstances,
                  hostData.hostRouteConfig);

            if (hasGatewayChanged) {
               IpRouteConfig ipRouteSpec = getHostIpRouteConfigUpdated(spec.ipSettingsSpec.defaultGateway,
                     spec.ipSettingsSpec.ipV6DefaultGateway, spec.netStackInstanceKey,
                     hostData.multipleNetworkStackInstanceSupported, hostData.netStackInstances,
                     hostData.hostRouteConfig);

               UpdateHostRoutingCommandSpec updateRoutingSpec = createNetStackRoutingSpec(hostRef,
                     spec.netStackInstanceKey, ipRouteSpec,
                     hostData.networkSystemRef, hostData.multipleNetworkStackInstanceSupported,
                     hostData.netStackInstances);

               // Appending to the chain tail keeps the service commands; appending to the
               // add-adapter spec when services exist would replace its only dependent and drop
               // them.
               if (vnicServiceCommandSpec != null) {
                  appendCommandSpec(vnicServiceCommandSpec, updateRoutingSpec);
               } else {
                  appendCommandSpec(addVnicCommandSpec, updateRoutingSpec);
               }
            }
         }
         addVnicCommandSpecs.add(addVnicCommandSpec);
      }

      // Each array entry is the head of one host's chain, in the order the hosts were fetched.
      commandSpec.dependentSpecs = addVnicCommandSpecs
            .toArray(new BaseCommandSpec[addVnicCommandSpecs.size()]);

      return _mutationService.apply(dvpgRef, commandSpec);
   }

   /**
    * Returns true only when at least one non-empty requested gateway differs from the current one,
    * or when the target has no route config yet. Empty requested gateways never count as a change.
    */
   private boolean isHostGatewayChanged(String newIpv4Gateway, String newIpv6Gateway, String netStackKey,
         Boolean isMultipleNetStackSupported, NetStackInstance[] hostNetStackInstances,
         IpRouteConfig ipRouteConfig) {

      boolean isHostGatewayChanged = false;

      if (StringUtils.isEmpty(newIpv4Gateway) && StringUtils.isEmpty(newIpv6Gateway)) {
         return isHostGatewayChanged;
      }

      // On hosts with multiple stacks the comparison is against the stack matching netStackKey; an
      // empty key or a stack that is not found gives false.
      if (isMultipleNetStackSupported) {
         if (StringUtils.isEmpty(netStackKey)) {
            return isHostGatewayChanged;
         }
         if (!ArrayUtils.isEmpty(hostNetStackInstances)) {
            for (NetStackInstance netStackInstance : hostNetStackInstances) {
               if (netStackKey.equals(netStackInstance.key)) {
                  return netStackInstance.ipRouteConfig == null
                        || StringUtils.isNotEmpty(newIpv4Gateway) &&
                        !newIpv4Gateway.equals(netStackInstance.ipRouteConfig.defaultGateway)
                        || StringUtils.isNotEmpty(newIpv6Gateway) &&
                        !newIpv6Gateway.equals(netStackInstance.ipRouteConfig.ipV6DefaultGateway);
               }
            }
         }
         return isHostGatewayChanged;
      } else {
         // Hosts without multiple stacks compare against the host-wide route config passed in.
         return ipRouteConfig == null
               || StringUtils.isNotEmpty(newIpv4Gateway) &&
               !newIpv4Gateway.equals(ipRouteConfig.defaultGateway)
               || StringUtils.isNotEmpty(newIpv6Gateway) &&
               !newIpv6Gateway.equals(ipRouteConfig.ipV6DefaultGateway);
      }
   }

   /**
    * Builds the route config to send: it starts from the current config of the target stack or
    * host and overwrites only the gateways that were given and differ. It returns null in the same
    * cases where isHostGatewayChanged returns false, before anything is looked up.
    */
   private IpRouteConfig getHostIpRouteConfigUpdated(String newIpv4Gateway, String newIpv6Gateway, String netStackKey,
         Boolean isMultipleNetStackSupported, NetStackInstance[] hostNetStackInstances,
         IpRouteConfig ipRouteConfig) {

      IpRouteConfig ipRouteConfigSpec = new IpRouteConfig();

      if (StringUtils.isEmpty(newIpv4Gateway) && StringUtils.isEmpty(newIpv6Gateway)) {
         return null;
      }

      if (isMultipleNetStackSupported) {
         if (StringUtils.isEmpty(netStackKey)) {
            return null;
         }
         if (!ArrayUtils.isEmpty(hostNetStackInstances)) {
            for (NetStackInstance netStackInstance : hostNetStackInstances) {
               if (netStackKey.equals(netStackInstance.key)) {
                  if (netStackInstance.ipRouteConfig != null) {
                     // This is the stack's own config object from the fetched host data, so the
                     // gateway writes below change it in place.
                     ipRouteConfigSpec = netStackInstance.ipRouteConfig;
                  }
                  break;
               }
            }
         }
      } else if (ipRouteConfig != null) {
         ipRouteConfigSpec = ipRouteConfig;
      }
      // A host or stack with no route config keeps the fresh config, so only the new gateways
      // are set on it.
      if (ipRouteConfigSpec != null) {
         // An empty requested gateway keeps the existing value for that family; for example, a new
         // IPv6 gateway alone leaves the current IPv4 gateway as it is.
         if (StringUtils.isNotEmpty(newIpv4Gateway) &&
               !newIpv4Gateway.equals(ipRouteConfigSpec.defaultGateway)) {
            ipRouteConfigSpec.defaultGateway = newIpv4Gateway;
         }
         if (StringUtils.isNotEmpty(newIpv6Gateway) &&
               !newIpv6Gateway.equals(ipRouteConfigSpec.ipV6DefaultGateway)) {
            ipRouteConfigSpec.ipV6DefaultGateway = newIpv6Gateway;
         }
      }
      return ipRouteConfigSpec;
   }

   /**
    * Builds a VMkernel adapter command, never a service console one, on the host's network system.
    */
   private AddVirtualNicCommandSpec createAddVnicCommandSpec(
         ManagedObjectReference networkSystemReference, VirtualNic.Specification vnicSpec) {
      AddVirtualNicCommandSpec spec = new AddVirtualNicCommandSpec();
      spec.networkSystemReference = networkSystemReference;
      spec.vnicSpec = vnicSpec;
      spec.isServiceConsole = false;
      return spec;
   }

   /**
    * Appends one enable command per requested traffic type after parentCommandSpec and returns the
    * new tail. Example: with vMotion and vSAN on, the chain is add, then vMotion, then vSAN, and
    * the vSAN spec is returned.
    */
   private BaseCommandSpec createVnicServiceCommandSpecs(BaseCommandSpec parentCommandSpec,
         ManagedObjectReference vnicManagerRef, ManagedObjectReference vsanSystemRef,
         VmkernelSettingsSpec vnicSettingsSpec) {
      // With no settings there is nothing to enable, so the parent itself is returned as the tail.
      if (parentCommandSpec == null || vnicSettingsSpec == null) {
         return parentCommandSpec;
      }

      BaseCommandSpec commandSpec = parentCommandSpec;

      // These types are set through the adapter manager; without its reference all of them are
      // skipped, whatever the flags say.
      if (vnicManagerRef != null) {
         if (vnicSettingsSpec.isVmotionEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.vmotion));
         }
         if (vnicSettingsSpec.isFtEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.faultToleranceLogging));
         }
         // The HA flag is mapped to the management NIC type.
         if (vnicSettingsSpec.isHaEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.management));
         }
         if (vnicSettingsSpec.isVRTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.vSphereReplication));
         }
         if (vnicSettingsSpec.isVrNfcTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.vSphereReplicationNFC));
         }
         if (vnicSettingsSpec.isProvisioningNfcTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.vSphereProvisioning));
         }
         if (vnicSettingsSpec.isVsphereBackupNfcTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.vSphereBackupNFC));
         }
         if (vnicSettingsSpec.isNvmeTcpTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.nvmeTcp));
         }
         if (vnicSettingsSpec.isNvmeRdmaTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicServiceCommandSpec(vnicManagerRef,
                  vnicSettingsSpec.vnicDeviceName, VirtualNicManager.NicType.nvmeRdma));
         }
      }

      // vSAN traffic goes through the host's vSAN system instead of the adapter manager, and is
      // always placed last in the chain.
      if (vsanSystemRef != null) {
         if (vnicSettingsSpec.isVsanEnabled) {
            commandSpec = appendCommandSpec(commandSpec, createVnicVsanServiceCommandSpec(vsanSystemRef,
                  vnicSettingsSpec.vnicDeviceName));
         }
      }

      return commandSpec;
   }

   /**
    * Builds a host routing update. On multi-stack hosts the new route config is placed on the
    * matching stack; otherwise it is set host-wide.
    */
   private UpdateHostRoutingCommandSpec createNetStackRoutingSpec(ManagedObjectReference hostRef,
         String netStackInstanceKey, IpRouteConfig newIpRouteConfig,
         ManagedObjectReference networkSystemRef, Boolean isMultiNetStackInstanceSupported,
         NetStackInstance[] netStackInstances) {
      UpdateHostRoutingCommandSpec updateRoutingSpec = new UpdateHostRoutingCommandSpec();
      updateRoutingSpec.networkSystemRef = networkSystemRef;
      updateRoutingSpec.mor = hostRef;
      if (isMultiNetStackInstanceSupported) {
         if (!ArrayUtils.isEmpty(netStackInstances)) {
            for (NetStackInstance netStackInstance : netStackInstances) {
               // This is reached only after isHostGatewayChanged returned true, which on
               // multi-stack hosts needs a non-empty key, so the key is not null here.
               if (netStackInstanceKey.equals(netStackInstance.key)) {
                  updateRoutingSpec.netStackInstance = netStackInstance;
                  // This writes into the stack object from the fetched host data. The loop has no
                  // break, so if keys repeat, the last matching stack wins.
                  updateRoutingSpec.netStackInstance.ipRouteConfig = newIpRouteConfig;
               }
            }
         }
      } else {
         updateRoutingSpec.ipRouteConfig = newIpRouteConfig;
      }
      return updateRoutingSpec;
   }

   /**
    * Sets childSpec as the only dependent of parentSpec, replacing any earlier dependents, and
    * returns the child so callers can keep chaining from it. Either argument being null gives null
    * and changes nothing.
    */
   private BaseCommandSpec appendCommandSpec(BaseCommandSpec parentSpec,
         BaseCommandSpec childSpec) {
      if (parentSpec == null || childSpec == null) {
         return null;
      }
      parentSpec.dependentSpecs = new BaseCommandSpec[] { childSpec };
      return childSpec;
   }

   /**
    * Gives an empty map for a null request or one with no per-host IP entries, in which case apply
    * fetches no hosts.
    */
   private Map<ManagedObjectReference, VirtualNic.Specification> buildHostToVnicSpecMap(
         DvpgAddVnicsSpec addVnicSpec) {
      Map<ManagedObjectReference, VirtualNic.Specification> hostToVnicSpecMap =
            new HashMap<ManagedObjectReference, VirtualNic.Specification>();
      if (addVnicSpec == null || ArrayUtils.isEmpty(addVnicSpec.vnicIpSpecs)) {
         return hostToVnicSpecMap;
      }

      for (DvpgHostVnicIpModel vnicIpSpec : addVnicSpec.vnicIpSpecs) {
         VirtualNic.Specification vnicSpec = createVnicSpec(addVnicSpec.portgroupKey,
               addVnicSpec.switchUuid, addVnicSpec.netStackInstanceKey, addVnicSpec.mtu,
               addVnicSpec.ipSettingsSpec, vnicIpSpec);

         // A host listed twice keeps only its last entry.
         hostToVnicSpecMap.put(vnicIpSpec.hostRef, vnicSpec);
      }

      return hostToVnicSpecMap;
   }

   /**
    * Each adapter is attached to the port group and switch given in the request, with the same MTU
    * and stack key on every host; only the IP part differs per host.
    */
   private VirtualNic.Specification createVnicSpec(String portgroupKey, String switchUuid,
         String netStackInstanceKey, int mtu, DvpgVnicsIpSettingsModel ipSettingsSpec,
         DvpgHostVnicIpModel hostVnicIpSpec) {
      VirtualNic.Specification spec = new VirtualNic.Specification();
      spec.distributedVirtualPort = new PortConnection();
      spec.distributedVirtualPort.portgroupKey = portgroupKey;
      spec.distributedVirtualPort.switchUuid = switchUuid;
      spec.mtu = mtu;
      spec.netStackInstanceKey = netStackInstanceKey;

      if (hostVnicIpSpec != null) {
         spec.ip = createIpConfig(ipSettingsSpec, hostVnicIpSpec);
         // The route spec is built from the shared settings and is null unless some gateway type
         // is "manually".
         spec.ipRouteSpec = createIpRouteSpec(ipSettingsSpec);
      }

      return spec;
   }

   private SetVirtualNicServiceCommandSpec createVnicServiceCommandSpec(
         ManagedObjectReference vnicManager, String vnicName, VirtualNicManager.NicType vnicType) {
      SetVirtualNicServiceCommandSpec spec = new SetVirtualNicServiceCommandSpec();
      spec.virtualNicManagerReference = vnicManager;
      spec.virtualNetworkAdapterName = vnicName;
      spec.nicType = vnicType;
      spec.enable = true;

      return spec;
   }

   private SetVirtualNicVsanServiceCommandSpec createVnicVsanServiceCommandSpec(
         ManagedObjectReference vsanSystem, String vnicName) {
      SetVirtualNicVsanServiceCommandSpec spec = new SetVirtualNicVsanServiceCommandSpec();
      spec.vsanSystemReference = vsanSystem;
      spec.virtualNetworkAdapterName = vnicName;
      spec.enable = true;

      return spec;
   }

   private IpConfig createIpConfig(DvpgVnicsIpSettingsModel ipSettingsSpec,
         DvpgHostVnicIpModel hostVnicIpSpec) {
      IpConfig ipConfig = new IpConfig();

      // With IPv4 off, the IPv4 fields stay unset; a static address and mask are copied only when
      // DHCP is off.
      if (ipSettingsSpec.ipv4Enabled) {
         ipConfig.dhcp = ipSettingsSpec.dhcpEnabled;

         if (!ipSettingsSpec.dhcpEnabled) {
            if (hostVnicIpSpec != null) {
               ipConfig.ipAddress = hostVnicIpSpec.ipAddress;
               ipConfig.subnetMask = hostVnicIpSpec.subnetMask;
            }
         }
      }

      if (ipSettingsSpec.ipv6Enabled) {
         ipConfig.ipV6Config = new IpConfig.IpV6AddressConfiguration();
         ipConfig.ipV6Config.dhcpV6Enabled = ipSettingsSpec.dhcpV6Enabled;
         ipConfig.ipV6Config.autoConfigurationEnabled = ipSettingsSpec.autoConfigurationEnabled;

         // A static IPv6 address is added only when it is enabled and the host entry has a
         // non-empty address, as a single-element array.
         if (ipSettingsSpec.staticIpv6Enabled) {
            if (hostVnicIpSpec != null && StringUtils.isNotEmpty(hostVnicIpSpec.ipv6Address)) {
               IpConfig.IpV6Address ipv6Address = new IpConfig.IpV6Address();
               ipv6Address.ipAddress = hostVnicIpSpec.ipv6Address;
               ipv6Address.prefixLength = hostVnicIpSpec.prefixLength;
               ipConfig.ipV6Config.ipV6Address = new IpConfig.IpV6Address[] { ipv6Address };
            }
         }
      }

      return ipConfig;
   }

   /**
    * Example: IPv4 type "manually" and IPv6 type "netStack" give a route spec that holds only the
    * IPv4 gateway; the IPv6 gateway is handled by the routing update in apply.
    */
   private VirtualNic.IpRouteSpec createIpRouteSpec(DvpgVnicsIpSettingsModel ipSettingsSpec) {
      if (!"manually".equals(ipSettingsSpec.defaultGatewayType) && !"manually"
            .equals(ipSettingsSpec.ipV6DefaultGatewayType)) {
         return null;
      }

      VirtualNic.IpRouteSpec ipRouteSpec = new VirtualNic.IpRouteSpec();
      ipRouteSpec.ipRouteConfig = new IpRouteConfig();

      if ("manually".equals(ipSettingsSpec.defaultGatewayType)) {
         ipRouteSpec.ipRouteConfig.defaultGateway = ipSettingsSpec.defaultGateway;
      }

      if ("manually".equals(ipSettingsSpec.ipV6DefaultGatewayType)) {
         ipRouteSpec.ipRouteConfig.ipV6DefaultGateway = ipSettingsSpec.ipV6DefaultGateway;
      }

      return ipRouteSpec;
   }
}
