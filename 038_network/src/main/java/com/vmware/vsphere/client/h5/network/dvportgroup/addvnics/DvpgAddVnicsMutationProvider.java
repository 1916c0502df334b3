/*
 * Builds and submits one composite command that adds a VMkernel virtual NIC, attached to a
 * distributed port group, on each host named in a DvpgAddVnicsSpec. apply first turns the spec
 * into one VirtualNic.Specification per host, then fetches each host's config manager data through
 * the query binding service. For each host it makes an add-NIC command, may chain service-enable
 * commands and a routing update after it, and hangs that chain under a dummy root spec aimed at
 * the port group. Every link in a chain has exactly one dependent, so each chain runs in order:
 * add, then services, then routing.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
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

public class DvpgAddVnicsMutationProvider implements MutationProvider {

   /**
    * Receives the finished command tree at the end of apply; the provider builds specs only and
    * runs nothing itself.
    */
   private final MutationService _mutationService;
   private final QueryBindingService _queryBindingService;

   public DvpgAddVnicsMutationProvider(
         MutationService mutationService,
         QueryBindingService queryBindingService) {

      _mutationService = mutationService;
      _queryBindingService = queryBindingService;
   }

   /**
    * Iterates over the hosts returned by the fetch, not over the spec, so only hosts with fetched
    * data get commands. Each host gets one chain headed by its add-NIC spec, and the root lists
    * only those heads.
    */
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgAddVnicsSpec spec) {

      Map<ManagedObjectReference, VirtualNic.Specification> hostToVnicSpecMap =
            buildHostToVnicSpecMap(spec);

      // Keyed by the map's host refs; each result's provider is cast back to a host ref to find
      // that host's vnic spec in the map.
      Collection<DvpgHostConfigManagerData> hostsData =
            _queryBindingService
                  .prepare(DvpgHostConfigManagerData.class)
                  .fetch(hostToVnicSpecMap.keySet());

      // The root does no work itself; it only groups the per-host chains under the port group
      // reference passed to the mutation service.
      DummyCommandSpec commandSpec = new DummyCommandSpec();
      commandSpec.mor = dvpgRef;

      List<BaseCommandSpec> addVnicCommandSpecs = new ArrayList<BaseCommandSpec>();

      for(DvpgHostConfigManagerData hostData : hostsData) {
         ManagedObjectReference hostRef = (ManagedObjectReference)hostData.provider;
         VirtualNic.Specification vnicSpec = hostToVnicSpecMap.get(hostRef);
         AddVirtualNicCommandSpec addVnicCommandSpec =
               createAddVnicCommandSpec(hostData.networkSystemRef, vnicSpec);

         // Stays null when the NIC goes on a non-default stack, which tells the routing step below
         // to append to the add spec instead.
         BaseCommandSpec vnicServiceCommandSpec = null;
         // Service-enable commands are built only when no stack key is given or the key is the
         // default TCP/IP stack.
         if (spec.netStackInstanceKey == null ||
               spec.netStackInstanceKey.equals(
                     NetStackInstance.SystemStackKey.defaultTcpipStack.name())) {
            vnicServiceCommandSpec = createVnicServiceCommandSpecs(
                  addVnicCommandSpec,
                  hostData.vnicManagerRef,
                  hostData.vsanSystemRef,
                  spec.vnicSettingsSpec);
         }

         // Only the "netStack" gateway type needs a separate host routing command; the "manually"
         // type is carried on the vnic spec by createIpRouteSpec.
         if ("netStack"
               .equals(spec.ipSettingsSpec.defaultGatewayType) ||
               "netStack"
                     .equals(spec.ipSettingsSpec.ipV6DefaultGatewayType)) {
            // When this is true, getHostIpRouteConfigUpdated below passes the same early checks,
            // so it returns a non-null config and the stack key is non-empty wherever multi-stack
            // lookup needs it.
            boolean hasGatewayChanged = isHostGatewayChanged(
                  spec.ipSettingsSpec.defaultGateway, spec.ipSettingsSpec.ipV6DefaultGateway,
                  spec.netStackInstanceKey,
                  hostData.multipleNetworkStackInstanceSupported, hostData.netStackInstances,
                  hostData.hostRouteConfig);
            if (hasGatewayChanged) {
               IpRouteConfig ipRouteSpec = getHostIpRouteConfigUpdated(
                     spec.ipSettingsSpec.defaultGateway,
                     spec.ipSettingsSpec.ipV6DefaultGateway, spec.netStackInstanceKey,
                     hostData.multipleNetworkStackInstanceSupported, hostData.netStackInstances,
                     hostData.hostRouteConfig);
               UpdateHostRoutingCommandSpec updateRoutingSpec =
                     createNetStackRoutingSpec(
                           hostRef,
                           spec.netStackInstanceKey,
                           ipRouteSpec,
                           hostData.networkSystemRef,
                           hostData.multipleNetworkStackInstanceSupported,
                           hostData.netStackInstances);

               // The routing spec must go on the tail of the chain. appendCommandSpec replaces a
               // parent's dependents, so appending to the add spec while a service chain exists
               // would drop every service command. vnicServiceCommandSpec holds that tail, which
               // is the add spec itself when no service was enabled.
               if (vnicServiceCommandSpec != null) {
                  appendCommandSpec(vnicServiceCommandSpec, updateRoutingSpec);
               } else {
                  appendCommandSpec(addVnicCommandSpec, updateRoutingSpec);
               }
            }
         }

         // Only the head is collected; the service and routing specs are reached through its
         // dependents.
         addVnicCommandSpecs.add(addVnicCommandSpec);
      }

      commandSpec.dependentSpecs = addVnicCommandSpecs
            .toArray(new BaseCommandSpec[addVnicCommandSpecs.size()]);

      return _mutationService.apply(dvpgRef, commandSpec);
   }

   private boolean isHostGatewayChanged(String newIpv4Gateway, String newIpv6Gateway,
         String netStackKey, Boolean isMultipleNetStackSupported,
         NetStackInstance[] hostNetStackInstances, IpRouteConfig ipRouteConfig) {
      boolean isHostGatewayChanged = false;

      if (StringUtil.isNullOrEmpty(newIpv4Gateway) && StringUtil.isNullOrEmpty(newIpv6Gateway)) {
         return isHostGatewayChanged;
      }

      if (isMultipleNetStackSupported) {
         if (StringUtil.isNullOrEmpty(netStackKey)) {
            return isHostGatewayChanged;
         }

         if (!ArrayUtil.isNullOrEmpty(hostNetStackInstances)) {
            for(NetStackInstance netStackInstance : hostNetStackInstances) {
               if (netStackKey.equals(netStackInstance.key)) {
                  // An empty new gateway never counts as a change, so one family can stay
                  // untouched while the other is updated.
                  return netStackInstance.ipRouteConfig == null ||
                        (!StringUtil.isNullOrEmpty(newIpv4Gateway)
                              && !newIpv4Gateway.equals(netStackInstance.ipRouteConfig.defaultGateway)) ||
                        (!StringUtil.isNullOrEmpty(newIpv6Gateway)
                              && !newIpv6Gateway.equals(netStackInstance.ipRouteConfig.ipV6DefaultGateway));
               }
            }
         }
      } else {
         return ipRouteConfig == null
               || (!StringUtil.isNullOrEmpty(newIpv4Gateway)
                     && !newIpv4Gateway.equals(ipRouteConfig.defaultGateway))
               || (!StringUtil.isNullOrEmpty(newIpv6Gateway)
                     && !newIpv6Gateway.equals(ipRouteConfig.ipV6DefaultGateway));
      }

      return isHostGatewayChanged;
   }

   /**
    * Returns the route config to send, or null on the same early exits as isHostGatewayChanged. It
    * starts from a fresh config and then switches to the matching stack's config, or to the host's
    * config, when one exists. Non-empty new gateways are then written into it. Because only
    * references are assigned, those writes land on the fetched object itself. If multi-stack is
    * supported and no stack matches the key, the fresh config is returned.
    */
   private IpRouteConfig getHostIpRouteConfigUpdated(String newIpv4Gateway, String newIpv6Gateway,
         String netStackKey, Boolean isMultipleNetStackSupported,
         NetStackInstance[] hostNetStackInstances,
         IpRouteConfig ipRouteConfig) {
      IpRouteConfig ipRouteConfigSpec = new IpRouteConfig();

      if (StringUtil.isNullOrEmpty(newIpv4Gateway) && StringUtil.isNullOrEmpty(newIpv6Gateway)) {
         return null;
      }

      if (isMultipleNetStackSupported) {
         if (StringUtil.isNullOrEmpty(netStackKey)) {
            return null;
         }

         if (!ArrayUtil.isNullOrEmpty(hostNetStackInstances)) {
            for(NetStackInstance netStackInstance : hostNetStackInstances) {
               if (netStackKey.equals(netStackInstance.key)) {
                  if (netStackInstance.ipRouteConfig != null) {
                     ipRouteConfigSpec = netStackInstance.ipRouteConfig;
                  }
                  // Stops at the first stack with this key, even when that stack has no route
                  // config.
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
         if (!StringUtil.isNullOrEmpty(newIpv4Gateway)
               && !newIpv4Gateway.equals(ipRouteConfigSpec.defaultGateway)) {
            ipRouteConfigSpec.defaultGateway = newIpv4Gateway;
         }

         if (!StringUtil.isNullOrEmpty(newIpv6Gateway)
               && !newIpv6Gateway.equals(ipRouteConfigSpec.ipV6DefaultGateway)) {
            ipRouteConfigSpec.ipV6DefaultGateway = newIpv6Gateway;
         }
      }

      return ipRouteConfigSpec;
   }

   /**
    * Wraps a vnic spec as an add command against the host's network system, flagged as not a
    * service console NIC.
    */
   private AddVirtualNicCommandSpec createAddVnicCommandSpec(
         ManagedObjectReference networkSystemReference,
         VirtualNic.Specification vnicSpec) {
      AddVirtualNicCommandSpec spec = new AddVirtualNicCommandSpec();
      spec.networkSystemReference = networkSystemReference;
      spec.vnicSpec = vnicSpec;
      spec.isServiceConsole = false;

      return spec;
   }

   /**
    * Builds a linear chain below the parent, adding one enable command per set flag. The order is
    * fixed: vMotion, fault tolerance logging, management (from isHaEnabled), vSphere Replication,
    * replication NFC, provisioning, then vSAN. It returns the last link so the caller can append
    * to it. Example: with only vMotion and vSAN set, the chain is add → vMotion → vSAN and the
    * vSAN spec is returned. A null manager ref skips the first six commands, and a null vSAN
    * system ref skips vSAN.
    */
   private BaseCommandSpec createVnicServiceCommandSpecs(
         BaseCommandSpec parentCommandSpec,
         ManagedObjectReference vnicManagerRef,
         ManagedObjectReference vsanSystemRef,
         VmkernelSettingsSpec vnicSettingsSpec) {
      // With no settings, the parent itself is returned as the tail, so the routing update
      // attaches straight to it.
      if (parentCommandSpec == null || vnicSettingsSpec == null) {
         return parentCommandSpec;
      }

      // Each append moves commandSpec to the new tail, so the next command attaches after it
      // rather than replacing it.
      BaseCommandSpec commandSpec = parentCommandSpec;
      if (vnicManagerRef != null) {
         if (vnicSettingsSpec.isVmotionEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.vmotion));
         }

         if (vnicSettingsSpec.isFtEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.faultToleranceLogging));
         }

         if (vnicSettingsSpec.isHaEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.management));
         }

         if (vnicSettingsSpec.isVRTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.vSphereReplication));
         }
         if (vnicSettingsSpec.isVrNfcTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.vSphereReplicationNFC));
         }

         if (vnicSettingsSpec.isProvisioningNfcTrafficEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicServiceCommandSpec(
                        vnicManagerRef,
                        vnicSettingsSpec.vnicDeviceName,
                        VirtualNicManager.NicType.vSphereProvisioning));
         }
      }

      if (vsanSystemRef != null) {
         if (vnicSettingsSpec.isVsanEnabled) {
            commandSpec = appendCommandSpec(commandSpec,
                  createVnicVsanServiceCommandSpec(
                        vsanSystemRef,
                        vnicSettingsSpec.vnicDeviceName));
         }
      }

      return commandSpec;
   }

   /**
    * With multi-stack support, the routing spec carries the matching stack instance, the fetched
    * object itself, with its route config set to the new one. Without it, the new config goes into
    * the host-level field. The loop does not break, so with duplicate keys the last match wins. If
    * no key matches, neither field is set. The key must be non-null on the multi-stack path, or
    * equals throws.
    */
   private UpdateHostRoutingCommandSpec createNetStackRoutingSpec(
         ManagedObjectReference hostRef, String netStackInstanceKey,
         IpRouteConfig newIpRouteConfig, ManagedObjectReference networkSystemRef,
         Boolean isMultiNetStackInstanceSupported, NetStackInstance[] netStackInstances) {
      UpdateHostRoutingCommandSpec updateRoutingSpec = new UpdateHostRoutingCommandSpec();
      updateRoutingSpec.networkSystemRef = networkSystemRef;
      updateRoutingSpec.mor = hostRef;
      if (isMultiNetStackInstanceSupported) {
         if (!ArrayUtil.isNullOrEmpty(netStackInstances)) {
            for(NetStackInstance netStackInstance : netStackInstances) {
               if (netStackInstanceKey.equals(netStackInstance.key)) {
                  updateRoutingSpec.netStackInstance = netStackInstance;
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
    * Sets the child as the only dependent of the parent and returns the child,
    * so that further specs can be chained after it.
    */
   private BaseCommandSpec appendCommandSpec(BaseCommandSpec parentSpec, BaseCommandSpec childSpec) {
      // Both inputs are always non-null where this is called here; a null input yields null, and
      // appending to that null would also yield null.
      if (parentSpec == null || childSpec == null) {
         return null;
      }

      // Overwrites any existing dependents, so a parent can lead to only one child.
      parentSpec.dependentSpecs = new BaseCommandSpec[] { childSpec };

      return childSpec;
   }

   /**
    * Builds one vnic spec per IP entry, keyed by host. A repeated host keeps only its last entry.
    * A null spec or an empty list gives an empty map, so nothing is fetched and the root gets no
    * dependents.
    */
   private Map<ManagedObjectReference, VirtualNic.Specification> buildHostToVnicSpecMap(
         DvpgAddVnicsSpec addVnicSpec) {
      Map<ManagedObjectReference, VirtualNic.Specification> hostToVnicSpecMap = new HashMap<>();

      if (addVnicSpec == null || ArrayUtil.isNullOrEmpty(addVnicSpec.vnicIpSpecs)) {
         return hostToVnicSpecMap;
      }

      for(DvpgHostVnicIpModel vnicIpSpec : addVnicSpec.vnicIpSpecs) {
         VirtualNic.Specification vnicSpec =
               createVnicSpec(
                     addVnicSpec.portgroupKey,
                     addVnicSpec.switchUuid,
                     addVnicSpec.netStackInstanceKey,
                     addVnicSpec.mtu,
                     addVnicSpec.ipSettingsSpec,
                     vnicIpSpec);
         hostToVnicSpecMap.put(vnicIpSpec.hostRef, vnicSpec);
      }

      return hostToVnicSpecMap;
   }

   /**
    * Every host gets the same port group, switch, stack and MTU; only the IP part can differ per
    * host.
    */
   private VirtualNic.Specification createVnicSpec(String portgroupKey, String switchUuid,
         String netStackInstanceKey, int mtu,
         DvpgVnicsIpSettingsModel ipSettingsSpec, DvpgHostVnicIpModel hostVnicIpSpec) {

      VirtualNic.Specification spec = new VirtualNic.Specification();
      spec.distributedVirtualPort = new PortConnection();
      spec.distributedVirtualPort.portgroupKey = portgroupKey;
      spec.distributedVirtualPort.switchUuid = switchUuid;
      spec.mtu = mtu;
      spec.netStackInstanceKey = netStackInstanceKey;

      // IP and route settings are filled only when per-host IP data is present; otherwise both
      // stay unset.
      if (hostVnicIpSpec != null) {
         spec.ip = createIpConfig(ipSettingsSpec, hostVnicIpSpec);
         spec.ipRouteSpec = createIpRouteSpec(ipSettingsSpec);
      }

      return spec;
   }

   private SetVirtualNicServiceCommandSpec createVnicServiceCommandSpec(
         ManagedObjectReference vnicManager, String vnicName,
         VirtualNicManager.NicType vnicType) {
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

   /**
    * IPv4 fields are set only when IPv4 is enabled, and the static address and mask only when DHCP
    * is off. IPv6 gets a config holding the DHCPv6 and autoconfiguration flags. A single static
    * address is added only when static IPv6 is enabled and the host has a non-empty address with
    * its prefix length.
    */
   private IpConfig createIpConfig(DvpgVnicsIpSettingsModel ipSettingsSpec,
         DvpgHostVnicIpModel hostVnicIpSpec) {
      IpConfig ipConfig = new IpConfig();

      if (ipSettingsSpec.ipv4Enabled) {
         ipConfig.dhcp = ipSettingsSpec.dhcpEnabled;
         if (!ipSettingsSpec.dhcpEnabled && hostVnicIpSpec != null) {
            ipConfig.ipAddress = hostVnicIpSpec.ipAddress;
            ipConfig.subnetMask = hostVnicIpSpec.subnetMask;
         }
      }

      if (ipSettingsSpec.ipv6Enabled) {
         ipConfig.ipV6Config = new IpConfig.IpV6AddressConfiguration();
         ipConfig.ipV6Config.dhcpV6Enabled = ipSettingsSpec.dhcpV6Enabled;
         ipConfig.ipV6Config.autoConfigurationEnabled = ipSettingsSpec.autoConfigurationEnabled;

         if (ipSettingsSpec.staticIpv6Enabled
               && hostVnicIpSpec != null
               && !StringUtil.isNullOrEmpty(hostVnicIpSpec.ipv6Address)) {
            IpConfig.IpV6Address ipv6Address = new IpConfig.IpV6Address();
            ipv6Address.ipAddress = hostVnicIpSpec.ipv6Address;
            ipv6Address.prefixLength = hostVnicIpSpec.prefixLength;

            ipConfig.ipV6Config.ipV6Address = new IpConfig.IpV6Address[] { ipv6Address };
         }
      }

      return ipConfig;
   }

   /**
    * Returns null unless at least one family uses the "manually" gateway type. Each gateway is
    * copied only for a family set to manual. Example: IPv4 manual with IPv6 "netStack" sets
    * defaultGateway alone, and the IPv6 gateway is left to the routing command built in apply.
    */
   private VirtualNic.IpRouteSpec createIpRouteSpec(DvpgVnicsIpSettingsModel ipSettingsSpec) {
      if (!"manually"
            .equals(ipSettingsSpec.defaultGatewayType)
            && !"manually"
                  .equals(ipSettingsSpec.ipV6DefaultGatewayType)) {
         return null;
      }

      VirtualNic.IpRouteSpec ipRouteSpec = new VirtualNic.IpRouteSpec();
      ipRouteSpec.ipRouteConfig = new IpRouteConfig();

      if ("manually"
            .equals(ipSettingsSpec.defaultGatewayType)) {
         ipRouteSpec.ipRouteConfig.defaultGateway = ipSettingsSpec.defaultGateway;
      }

      if ("manually"
            .equals(ipSettingsSpec.ipV6DefaultGatewayType)) {
         ipRouteSpec.ipRouteConfig.ipV6DefaultGateway = ipSettingsSpec.ipV6DefaultGateway;
      }

      return ipRouteSpec;
   }
}
