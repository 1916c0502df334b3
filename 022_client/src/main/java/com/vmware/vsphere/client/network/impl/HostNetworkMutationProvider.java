/*
 * Applies host networking changes to a host, one overloaded apply method per request spec type.
 * Each apply method looks up the host's NetworkSystem through the data service and calls one or
 * more vSphere API methods on it in a fixed order. Each one returns an OperationResult that
 * carries the entity plus either a fault, a delayed effect, or the API's own result. Exceptions
 * are caught and turned into faults rather than thrown. Adding or editing VMkernel adapters also
 * selects or deselects traffic types through the VirtualNicManager, while vSAN traffic is changed
 * by rewriting the host's vSAN configuration.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.PciPassthruConfig;
import com.vmware.vim.binding.vim.host.PciPassthruSystem;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vim.host.VsanSystem;
import com.vmware.vim.binding.vim.vsan.host.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.modules.api.network.PortGroupEditSpec;
import com.vmware.vsphere.client.modules.api.network.VirtualNicEditSpec;
import com.vmware.vsphere.client.modules.api.network.VirtualNicRemoveSpec;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;
import com.vmware.vsphere.client.network.DnsAndRoutingSpec;
import com.vmware.vsphere.client.network.GhostProxySwitchRemoveSpec;
import com.vmware.vsphere.client.network.HostNetworkingAddSpec;
import com.vmware.vsphere.client.network.NetworkConfigSpec;
import com.vmware.vsphere.client.network.NetworkSystemRefreshSpec;
import com.vmware.vsphere.client.network.PhysicalNicEditSpec;
import com.vmware.vsphere.client.network.PhysicalNicsReconfigureSpec;
import com.vmware.vsphere.client.network.PortGroupRemoveSpec;
import com.vmware.vsphere.client.network.VirtualNicAddSpec;
import com.vmware.vsphere.client.network.VirtualSwitchEditSpec;
import com.vmware.vsphere.client.network.VirtualSwitchRemoveSpec;
import com.vmware.vsphere.client.network.VssVirtualNicMigrateSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider implementation that handles all reconfiguration operations
 * related to host networking.
 */
public class HostNetworkMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(HostNetworkMutationProvider.class);

   /**
    * Used only to read the host's "networkSystem" and "virtualNicManager" properties; this is the
    * only state the provider holds, set once at construction.
    */
   private final DataService _dataService;

   public HostNetworkMutationProvider(final DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Updates a physical NIC's link speed and, when an SR-IOV config is present, its PCI
    * passthrough config. The link speed change is made first and stays in place even if the SR-IOV
    * step fails later. For example, with isLinkSpeedChanged true and sriovConfig null, only
    * updatePhysicalNicLinkSpeed runs, and the result comes back with neither error nor effect.
    */
   public OperationResult apply(final ManagedObjectReference entity, final PhysicalNicEditSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("PhysicalNicEditSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         if (spec.isLinkSpeedChanged) {
            networkSystem.updatePhysicalNicLinkSpeed(spec.device, spec.linkSpeed);
         }
         // If this is not a SR-IOV enabled NIC just return. We're done.
         if (spec.sriovConfig == null) {
            return opResult;
         }
         // The host, its config manager and its passthrough system are looked up only on the
         // SR-IOV path; each missing one ends the call with an invalid-entity fault.
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(entity);
         if (host == null) {
            _logger.error("HostSystem is null");
            opResult.error = MixedUtil.getInvalidEntityFault();
            return opResult;
         }
         ConfigManager configMgr = host.getConfigManager();
         if (configMgr == null) {
            _logger.error("Config manager is null");
            opResult.error = MixedUtil.getInvalidEntityFault();
            return opResult;
         }
         PciPassthruSystem system = (PciPassthruSystem) ManagedObjectUtil.getManagedObject(configMgr.pciPassthruSystem);
         if (system != null) {
            /*
             * If this a SR-IOV enabled NIC it cannot be pass-through at the same time
             */
            spec.sriovConfig.passthruEnabled = false;
            // The single edited config is sent as a one-element array, and the passthrough system
            // is refreshed right after the update.
            system.updatePassthruConfig(new PciPassthruConfig[] {spec.sriovConfig});
            system.refresh();
            // The delayed effect is set only here, so a link-speed-only edit returns without one.
            opResult.effect = OperationEffect.newDelayedEffect();
         } else {
            _logger.error("PciPassthruSystem is null");
            opResult.error = MixedUtil.getInvalidEntityFault();
         }
      } catch (Exception e) {
         // Any failure from the API calls, including a null network system dereference, ends up
         // here as a method fault.
         _logger.error("Error when updating the pnic: " + e.getMessage());
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Applies a whole NetworkConfig in modify mode and then applies VMkernel traffic settings to
    * the adapter that the update created. A null spec or a null networkConfig is rejected before
    * any host call.
    */
   public OperationResult apply(final ManagedObjectReference entity, final HostNetworkingAddSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;

      if (spec == null) {
         _logger.error("HostNetworkingAddSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      if (spec.networkConfig == null) {
         _logger.error("NetworkConfig cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         NetworkConfig.Result result = networkSystem.updateNetworkConfig(spec.networkConfig, ConfigChange.Mode.modify.name());
         // Only the first created adapter receives the settings. For example, if vnicDevice is
         // ["vmk2", "vmk3"], only vmk2 is configured. When no adapter is created,
         // vmkernelSettingsSpec is ignored, yet the delayed effect is still set.
         if (result.vnicDevice != null && result.vnicDevice.length > 0) {
            String vnicDevice = result.vnicDevice[0];
            if (spec.vmkernelSettingsSpec != null) {
               setVmkernelSettings(entity, spec.vmkernelSettingsSpec, vnicDevice);
            }
         }
         opResult.effect = OperationEffect.newDelayedEffect();
      } catch (Exception ex) {
         _logger.error("Error when adding host networking: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Moves an adapter to a new port group on a standard switch in three steps. First a port group
    * is created on the target switch, then the adapter is repointed to it, and finally the old
    * port group is removed. A failure part way leaves the earlier steps applied. This method
    * neither logs errors nor sets an effect.
    */
   public OperationResult apply(final ManagedObjectReference hostRef, final VssVirtualNicMigrateSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;
      if (spec == null) {
         _logger.error("VssVirtualNicMigrateSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      try {
         NetworkSystem networkSystem = getNetworkSystem(hostRef);

         // Create portgroup on the destination standard switch
         PortGroup.Specification portGroupSpec = new PortGroup.Specification();
         portGroupSpec.name = spec.portGroupToAdd;
         portGroupSpec.vswitchName = spec.switchName;
         portGroupSpec.vlanId = spec.vlanId;
         portGroupSpec.policy = new NetworkPolicy();
         networkSystem.addPortGroup(portGroupSpec);

         // Migrate virtual NIC to the port group
         VirtualNic.Specification nicSpec = new VirtualNic.Specification();
         nicSpec.portgroup = spec.portGroupToAdd;
         if (spec.isServiceConsoleNic) {
            networkSystem.updateServiceConsoleVirtualNic(spec.nicName, nicSpec);
         } else {
            networkSystem.updateVirtualNic(spec.nicName, nicSpec);
         }

         // Remove old portgroup
         if (spec.portGroupToRemove != null) {
            networkSystem.removePortGroup(spec.portGroupToRemove);
         }
      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Edits an adapter's settings and then applies the traffic type changes listed in the spec. If
    * the adapter update throws, no traffic type changes are made.
    */
   public OperationResult apply(final ManagedObjectReference entity, final VirtualNicEditSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("VirtualNicEditSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);

         if (spec.isServiceConsoleVirtualNic) {
            networkSystem.updateServiceConsoleVirtualNic(spec.virtualNicName, spec.spec);
         } else {
            networkSystem.updateVirtualNic(spec.virtualNicName, spec.spec);
         }

         updateVmkernelSettings(entity, spec);

         opResult.effect = OperationEffect.newDelayedEffect();

      } catch (Exception ex) {
         _logger.error("Error when updating the settings of the virtual adapter: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Adds a service console or VMkernel adapter. Only the VMkernel branch uses the returned device
    * name, and it gets traffic settings only when both that name and vmkernelSettingsSpec are
    * non-null. The service console branch ignores vmkernelSettingsSpec.
    */
   public OperationResult apply(final ManagedObjectReference entity, final VirtualNicAddSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("VirtualNicAddSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      if (spec.vnicConfig == null) {
         _logger.error("VirtualNicConfig cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);

         if (spec.isServiceConsoleVnic) {
            networkSystem.addServiceConsoleVirtualNic("", spec.vnicConfig.spec);
         } else {
            String vnicDevice = networkSystem.addVirtualNic("", spec.vnicConfig.spec);
            if (vnicDevice != null && spec.vmkernelSettingsSpec != null) {
               this.setVmkernelSettings(entity, spec.vmkernelSettingsSpec, vnicDevice);
            }
         }
         opResult.effect = OperationEffect.newDelayedEffect();
      } catch (Exception ex) {
         _logger.error("Error when adding new virtual adapter: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Removes an adapter and then its port group, each step optional. A null adapter name skips the
    * first step, and a null or empty port group name skips the second. No effect is set on
    * success.
    */
   public OperationResult apply(final ManagedObjectReference entity, final VirtualNicRemoveSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("VirtualNicRemoveSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         // remove virtual nic
         if (spec.virtualNicName != null) {
            if (spec.isServiceConsoleVirtualNic) {
               networkSystem.removeServiceConsoleVirtualNic(spec.virtualNicName);
            } else {
               networkSystem.removeVirtualNic(spec.virtualNicName);
            }
         }
         // remove port group
         if (StringUtils.isNotEmpty(spec.portgroupName)) {
            networkSystem.removePortGroup(spec.portgroupName);
         }

      } catch (Exception ex) {
         _logger.error("Error when removing virtual adapter: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Updates one port group's spec on the host.
    */
   public OperationResult apply(final ManagedObjectReference entity, final PortGroupEditSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("PortGroupEditSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);

         // A null port group name is passed on as an empty string.
         if (spec.portGroupName == null) {
            // This writes into the caller's spec object, so the caller sees the empty string
            // afterwards.
            spec.portGroupName = "";
         }
         networkSystem.updatePortGroup(spec.portGroupName, spec.spec);
      } catch (Exception ex) {
         _logger.error("Error when updating the port group settings: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Removes an optional adapter before the port group it sits on. Only a null port group name
    * skips the removal here, so an empty name is still passed to removePortGroup.
    */
   public OperationResult apply(final ManagedObjectReference entity, final PortGroupRemoveSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;

      if (spec == null) {
         _logger.error("PortGroupRemoveSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);

         if (spec.virtualNicSpec != null) {
            if (spec.virtualNicSpec.isServiceConsoleVirtualNic) {
               networkSystem.removeServiceConsoleVirtualNic(spec.virtualNicSpec.virtualNicName);
            } else {
               networkSystem.removeVirtualNic(spec.virtualNicSpec.virtualNicName);
            }
         }
         if (spec.portgroupName != null) {
            networkSystem.removePortGroup(spec.portgroupName);
         }
      } catch (Exception ex) {
         _logger.error("Error when removing port group: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Passes the switch name and its new spec straight to the host; no effect is set on success.
    */
   public OperationResult apply(final ManagedObjectReference entity, final VirtualSwitchEditSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("VirtualSwitchEditSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         networkSystem.updateVirtualSwitch(spec.virtualSwitchName, spec.spec);
      } catch (Exception ex) {
         _logger.error("Error when updating the virtual switch settings: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Removes a standard switch in two steps: the network config update runs first, then the switch
    * itself is removed. If the config update throws, the switch is left in place.
    */
   public OperationResult apply(final ManagedObjectReference entity, final VirtualSwitchRemoveSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      if (spec == null) {
         _logger.error("VirtualSwitchRemoveSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }

      try {
         // update network configuration to remove the host proxy switch
         // corresponding to given standard virtual switch
         NetworkSystem networkSystem = getNetworkSystem(entity);
         networkSystem.updateNetworkConfig(spec.networkConfig, ConfigChange.Mode.modify.toString());

         // remove given standard virtual switch
         networkSystem.removeVirtualSwitch(spec.switchId);
      } catch (Exception ex) {
         _logger.error("Error when removing a virtual standard switch: " + ex.getMessage());
         opResult.error = MixedUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    * Applies the given NetworkConfig in modify mode.
    */
   public OperationResult apply(final ManagedObjectReference entity, final NetworkConfigSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;

      if (spec == null) {
         _logger.error("NetworkConfigSpec cannot be null");
         // Unlike the other handlers, a null spec is only logged, so the caller gets a result with
         // no error set.
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         networkSystem.updateNetworkConfig(spec.config, ConfigChange.Mode.modify.toString());
      } catch (Exception e) {
         _logger.error("Error when updating the network configuration of the host: " + e.getMessage());
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Re-reads the host's network state; the spec argument is never read, so a null spec works.
    */
   public OperationResult apply(ManagedObjectReference hostRef, NetworkSystemRefreshSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = hostRef;

      try {
         NetworkSystem networkSystem = getNetworkSystem(hostRef);
         networkSystem.refresh();
      } catch (Exception e) {
         _logger.error("Error when refreshing the network system of the host: " + e.getMessage());
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Applies DNS and routing changes in this order: the network config, the console route config,
    * the IP route config, and then the DNS config. Each part is skipped when null. An exception
    * stops every later step, and steps already applied stay. A null spec is not checked; it fails
    * inside the try and is returned as a method fault.
    */
   public OperationResult apply(final ManagedObjectReference entity, final DnsAndRoutingSpec spec) {

      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         if (spec.networkConfigSpec != null) {
            networkSystem.updateNetworkConfig(spec.networkConfigSpec.config, ConfigChange.Mode.modify.toString());
         }
         if (spec.routingSpec != null) {
            if (spec.routingSpec.consoleIpRouteConfig != null) {
               networkSystem.updateConsoleIpRouteConfig(spec.routingSpec.consoleIpRouteConfig);
            }
            if (spec.routingSpec.ipRouteConfig != null) {
               networkSystem.updateIpRouteConfig(spec.routingSpec.ipRouteConfig);
            }
         }
         if (spec.dnsSpec != null) {
            networkSystem.updateDnsConfig(spec.dnsSpec.config);
         }
      } catch (Exception e) {
         _logger.error("Error when updating the dns and routing configuration: " + e.getMessage());
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(final ManagedObjectReference entity, final PhysicalNicsReconfigureSpec spec) {

      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      if (spec == null) {
         _logger.error("Parameter 'spec' cannot be null");
         operationResult.error = MixedUtil.getInvalidEntityFault();
         return operationResult;
      }

      try {
         NetworkSystem networkSystem = getNetworkSystem(entity);
         // The NetworkConfig.Result from the host is handed back to the caller through the result
         // field.
         operationResult.result = networkSystem.updateNetworkConfig(spec.networkConfig, ConfigChange.Mode.modify.name());
      } catch (Exception ex) {
         _logger.error("Error when adding new virtual adapter: " + ex.getMessage());
         operationResult.error = MixedUtil.getMethodFault(ex);
      }
      return operationResult;
   }

   /**
    * Removes a host proxy switch by applying a modify-mode network config that holds only that
    * switch's removal entry. A null spec fails while the config is built and comes back as a
    * method fault.
    */
   public OperationResult apply(final ManagedObjectReference hostRef, final GhostProxySwitchRemoveSpec spec) {

      OperationResult operationResult = new OperationResult();
      operationResult.entity = hostRef;

      try {
         NetworkSystem networkSystem = getNetworkSystem(hostRef);
         NetworkConfig networkConfig = createGhostProxySwitchRemovalSpec(spec);
         operationResult.result = networkSystem.updateNetworkConfig(networkConfig, ConfigChange.Mode.modify.name());
      } catch (Exception ex) {
         _logger.error("Error when removing ghost proxy: " + ex.getMessage());
         operationResult.error = MixedUtil.getMethodFault(ex);
      }

      return operationResult;
   }

   /**
    * Builds a NetworkConfig whose only populated field is a one-element proxySwitch array. That
    * entry marks the switch with the given DVS UUID for removal.
    */
   private NetworkConfig createGhostProxySwitchRemovalSpec(final GhostProxySwitchRemoveSpec spec) {
      HostProxySwitch.Config hpsConfig = new HostProxySwitch.Config();
      hpsConfig.changeOperation = ConfigChange.Operation.remove.name();
      hpsConfig.uuid = spec.dvsUuid;
      NetworkConfig networkConfig = new NetworkConfig();
      networkConfig.proxySwitch = new HostProxySwitch.Config[] { hpsConfig };
      return networkConfig;
   }

   /**
    * Applies the traffic type changes of an edited adapter, and does nothing when
    * changedVmkSettings is null or empty. Each listed type is selected or deselected through the
    * VirtualNicManager according to its matching flag. vSAN is the exception: it is collected into
    * lists and applied with a single vSAN config update after the loop. For example, with
    * [vmotion, vsan], isVmotionEnabled true and isVsanEnabled false, vmotion is selected and the
    * adapter is passed to the vSAN update as removed.
    */
   private void updateVmkernelSettings(final ManagedObjectReference hostSystemRef, final VirtualNicEditSpec spec)
         throws Exception {
      if (spec.changedVmkSettings != null && spec.changedVmkSettings.length > 0) {
         ManagedObjectReference vnicManagerRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService,
               hostSystemRef, "virtualNicManager");
         VirtualNicManager vnicManager = (VirtualNicManager) ManagedObjectUtil.getManagedObject(vnicManagerRef);
         List<String> vsanRemovedAdapters = new ArrayList<>();
         List<String> vsanAddedAdapters = new ArrayList<>();
         for (NicType type : spec.changedVmkSettings) {
            switch (type) {
               case vmotion:
                  if (spec.isVmotionEnabled) {
                     vnicManager.selectVnic(NicType.vmotion.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.vmotion.toString(), spec.virtualNicName);
                  }
                  break;
               case faultToleranceLogging:
                  if (spec.isFtEnabled) {
                     vnicManager.selectVnic(NicType.faultToleranceLogging.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.faultToleranceLogging.toString(), spec.virtualNicName);
                  }
                  break;
               // Management traffic is driven by the isHaEnabled flag.
               case management:
                  if (spec.isHaEnabled) {
                     vnicManager.selectVnic(NicType.management.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.management.toString(), spec.virtualNicName);
                  }
                  break;
               case vSphereReplication:
                  if (spec.isVRTrafficEnabled) {
                     vnicManager.selectVnic(NicType.vSphereReplication.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.vSphereReplication.toString(), spec.virtualNicName);
                  }
                  break;
               case vSphereReplicationNFC:
                  if (spec.isVrNfcTrafficEnabled) {
                     vnicManager.selectVnic(NicType.vSphereReplicationNFC.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.vSphereReplicationNFC.toString(), spec.virtualNicName);
                  }
                  break;
               case vSphereProvisioning:
                  if (spec.isProvisioningNfcTrafficEnabled) {
                     vnicManager.selectVnic(NicType.vSphereProvisioning.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.vSphereProvisioning.toString(), spec.virtualNicName);
                  }
                  break;
               // vSAN traffic is not set through the VirtualNicManager; the adapter name is only
               // recorded here. A type listed twice adds the name twice.
               case vsan: {
                  if (spec.isVsanEnabled) {
                     vsanAddedAdapters.add(spec.virtualNicName);
                  } else {
                     vsanRemovedAdapters.add(spec.virtualNicName);
                  }
                  break;
               }
               case vSphereBackupNFC: {
                  if (spec.isVsphereBackupNfcTrafficEnabled) {
                     vnicManager.selectVnic(NicType.vSphereBackupNFC.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.vSphereBackupNFC.toString(), spec.virtualNicName);
                  }
                  break;
               }
               case nvmeTcp: {
                  if (spec.isNvmeTcpTrafficEnabled) {
                     vnicManager.selectVnic(NicType.nvmeTcp.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.nvmeTcp.toString(), spec.virtualNicName);
                  }
                  break;
               }
               case nvmeRdma: {
                  if (spec.isNvmeRdmaTrafficEnabled) {
                     vnicManager.selectVnic(NicType.nvmeRdma.toString(), spec.virtualNicName);
                  } else {
                     vnicManager.deselectVnic(NicType.nvmeRdma.toString(), spec.virtualNicName);
                  }
                  break;
               }
               // Any other NicType listed in the spec is ignored.
               default:
                  break;
            }
         }

         // The vSAN system is looked up and updated only when vsan appeared in changedVmkSettings.
         if (vsanRemovedAdapters.size() + vsanAddedAdapters.size() > 0) {
            HostSystem hostSystem = (HostSystem) ManagedObjectUtil.getManagedObject(hostSystemRef);
            ConfigManager configManager = hostSystem.getConfigManager();
            ManagedObjectReference vsanSystemRef = configManager.getVsanSystem();
            VsanSystem vsanSystem = (VsanSystem) ManagedObjectUtil.getManagedObject(vsanSystemRef);
            applyVsanSettings(vsanSystem, vsanRemovedAdapters, vsanAddedAdapters);
         }
      }
   }

   /**
    * Enables traffic types on a newly created VMkernel adapter and never deselects any. It returns
    * quietly when the host reference or the VirtualNicManager is null. The vSAN step dereferences
    * the host and its config manager without null checks.
    */
   private void setVmkernelSettings(final ManagedObjectReference hostSystemRef, final VmkernelSettingsSpec spec,
         final String vnicDevice) throws Exception {
      if (hostSystemRef == null) {
         return;
      }

      ManagedObjectReference vnicManagerRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService,
            hostSystemRef, "virtualNicManager");
      VirtualNicManager vnicManager = (VirtualNicManager) ManagedObjectUtil.getManagedObject(vnicManagerRef);
      if (vnicManager == null) {
         return;
      }

      // A name already set on the spec wins over the created device name. For example, with
      // vnicDeviceName null and vnicDevice "vmk1", every select below uses "vmk1"; the value is
      // written back into the caller's spec.
      if (spec.vnicDeviceName == null) {
         spec.vnicDeviceName = vnicDevice;
      }

      if (spec.isVmotionEnabled) {
         vnicManager.selectVnic(NicType.vmotion.toString(), spec.vnicDeviceName);
      }
      if (spec.isHaEnabled) {
         vnicManager.selectVnic(NicType.management.toString(), spec.vnicDeviceName);
      }
      if (spec.isFtEnabled) {
         vnicManager.selectVnic(NicType.faultToleranceLogging.toString(), spec.vnicDeviceName);
      }
      if (spec.isVRTrafficEnabled) {
         vnicManager.selectVnic(NicType.vSphereReplication.toString(), spec.vnicDeviceName);
      }
      if (spec.isVrNfcTrafficEnabled) {
         vnicManager.selectVnic(NicType.vSphereReplicationNFC.toString(), spec.vnicDeviceName);
      }
      if (spec.isProvisioningNfcTrafficEnabled) {
         vnicManager.selectVnic(NicType.vSphereProvisioning.toString(), spec.vnicDeviceName);
      }
      // vSAN is enabled by adding this single adapter to the vSAN config with an empty list of
      // adapters to disable.
      if (spec.isVsanEnabled) {
         HostSystem hostSystem = (HostSystem) ManagedObjectUtil.getManagedObject(hostSystemRef);
         ConfigManager configManager = hostSystem.getConfigManager();
         ManagedObjectReference vsanSystemRef = configManager.getVsanSystem();
         VsanSystem vsanSystem = (VsanSystem) ManagedObjectUtil.getManagedObject(vsanSystemRef);
         List<String> enabled = new ArrayList<>();
         enabled.add(spec.vnicDeviceName);
         Collection<String> emptyList = Collections.emptyList();
         applyVsanSettings(vsanSystem, emptyList, enabled);
      }
      if (spec.isVsphereBackupNfcTrafficEnabled) {
         vnicManager.selectVnic(NicType.vSphereBackupNFC.toString(), spec.vnicDeviceName);
      }
      if (spec.isNvmeTcpTrafficEnabled) {
         vnicManager.selectVnic(NicType.nvmeTcp.toString(), spec.vnicDeviceName);
      }
      if (spec.isNvmeRdmaTrafficEnabled) {
         vnicManager.selectVnic(NicType.nvmeRdma.toString(), spec.vnicDeviceName);
      }
   }

   /**
    * Reads the host's "networkSystem" reference through the data service and resolves it to a
    * managed object. There is no null check, so a missing system fails at the caller's first call
    * and becomes that caller's method fault.
    */
   private NetworkSystem getNetworkSystem(final ManagedObjectReference hostSystemRef) throws Exception {
      ManagedObjectReference networkSystemRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService,
            hostSystemRef, "networkSystem");
      NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil.getManagedObject(networkSystemRef);
      return networkSystem;
   }

   /**
    * Reads the current vSAN config and lets HostNetworkUtil derive a new one from the disabled and
    * enabled adapter names. The whole result is then written back, so a change made on the host
    * between the read and the update would be overwritten.
    */
   private void applyVsanSettings(VsanSystem vsanSystem, Collection<String> disabledAdapters,
         Collection<String> enabledAdapters) {
      ConfigInfo vsanConfig = vsanSystem.getConfig();
      ConfigInfo newVsanConfig = HostNetworkUtil.applyVsanSettings(vsanConfig, disabledAdapters, enabledAdapters);
      vsanSystem.update(newVsanConfig);
   }
}
