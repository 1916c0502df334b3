/*
 * Static helpers that turn fetched VM and network models into list items for display and into
 * reconfiguration specs that move adapters to a new network. isAdapterBackedBySourceNetwork
 * decides whether a card's backing points at the source network, and both the list builder and the
 * vnic spec builder rely on it. Host reachability is expressed as a set of host reference strings:
 * VMs outside the set are marked inaccessible in the list or left out of the migration. The
 * command spec builder then rewrites each selected card's backing according to the destination
 * network type.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate;

import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkData;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.MigrateVmNetworkingProperties;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.VmNetworkProperties;
import com.vmware.vsphere.client.h5.network.vm.migrate.specs.MigrateVmNetworkingSpec;
import com.vmware.vsphere.client.h5.network.vm.migrate.specs.MigrateVmVnicsSpec;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MigrateVmNetworkingParser {
   /**
    * Produces one item per ethernet card, not per VM, so a VM with two matching adapters yields
    * two items. sourceNetworkData is read only when sourceNetworkRef is non-null. Non-ethernet
    * devices, and VMs with a null or empty device list, contribute nothing.
    */
   public static List<MigrateVmNetworkingProperties.VmListItem> createVmListItems(
         MigrateVmData vmDataModel, ManagedObjectReference sourceNetworkRef,
         VmNetworkProperties sourceNetworkData, Set<String> hostUids) {
      List<MigrateVmNetworkingProperties.VmListItem> vmListItems =
            new ArrayList<MigrateVmNetworkingProperties.VmListItem>();

      if (!ArrayUtils.isEmpty(vmDataModel.virtualDevices)) {
         for (VirtualDevice device : vmDataModel.virtualDevices) {
            if (device instanceof VirtualEthernetCard) {
               VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) device;

               // Without a source network every adapter is listed
               if (sourceNetworkRef == null ||
                     isAdapterBackedBySourceNetwork(sourceNetworkRef, sourceNetworkData.networkKey,
                           sourceNetworkData.opaqueNetworkId, sourceNetworkData.opaqueNetworkType,
                           virtualEthernetCard)) {
                  MigrateVmNetworkingProperties.VmListItem vmItem =
                        createListItem(vmDataModel, virtualEthernetCard, hostUids);
                  vmListItems.add(vmItem);
               }
            }
         }
      }

      return vmListItems;
   }

   /**
    * Each VM with at least one selected adapter becomes one reconfigure spec, holding its change
    * version and one edit per adapter. All of these become dependent specs of a composite spec
    * targeted at dcRef. VMs whose vnics array is empty are skipped, and an empty selection gives a
    * composite spec with no dependent specs.
    */
   public static DummyCommandSpec createMigrateVmNetworkingCommandSpec(ManagedObjectReference dcRef,
         MigrateVmNetworkingSpec migrateVmSpec) {
      DummyCommandSpec commandSpec = new DummyCommandSpec();

      commandSpec.mor = dcRef;

      ArrayList<VmReconfigureCommandSpec> vmReconfigureCommandSpecs =
            new ArrayList<VmReconfigureCommandSpec>();

      for (MigrateVmVnicsSpec vmVnicSpec : migrateVmSpec.vmVnicsSpecs) {
         if (!ArrayUtils.isEmpty(vmVnicSpec.vnics)) {
            VmReconfigureCommandSpec vmReconfigureCommandSpec = new VmReconfigureCommandSpec();
            vmReconfigureCommandSpec.mor = vmVnicSpec.vmRef;

            ConfigSpec vmConfigSpec = new ConfigSpec();
            // The change version read with the VM is passed along, so the server can reject the
            // edit if the VM's configuration changed after it was read.
            vmConfigSpec.changeVersion = vmVnicSpec.vmChangeVersion;

            ArrayList<VirtualDeviceSpec> virtualDeviceSpecs = new ArrayList<VirtualDeviceSpec>();
            for (VirtualEthernetCard vnic : vmVnicSpec.vnics) {
               VirtualDeviceSpec virtualDeviceSpec = new VirtualDeviceSpec();

               virtualDeviceSpec.operation = VirtualDeviceSpec.Operation.edit;
               // The card object itself goes into the spec, so setting its backing below changes
               // the same object held in vmVnicSpec.vnics.
               virtualDeviceSpec.device = vnic;

               // The backing is chosen by destination type. A distributed portgroup gets a port
               // backing keyed by portgroup key and switch UUID. An opaque network needs both a
               // non-empty id and type. Any other case falls back to a named network backing. If
               // none of these applies, the card keeps its current backing and the edit is still
               // added.
               if (DistributedVirtualPortgroup.class.getSimpleName().equals(
                     migrateVmSpec.destinationNetwork.networkType)) {
                  VirtualEthernetCard.DistributedVirtualPortBackingInfo backingInfo =
                        new VirtualEthernetCard.DistributedVirtualPortBackingInfo();
                  backingInfo.port = new PortConnection();
                  backingInfo.port.portgroupKey = migrateVmSpec.destinationNetwork.networkKey;
                  backingInfo.port.switchUuid = migrateVmSpec.destinationNetwork.dvsUuid;

                  virtualDeviceSpec.device.backing = backingInfo;
               } else if (OpaqueNetwork.class.getSimpleName().equals(
                     migrateVmSpec.destinationNetwork.networkType) &&
                     StringUtils.isNotEmpty(migrateVmSpec.destinationNetwork.opaqueNetworkId) &&
                     StringUtils.isNotEmpty(migrateVmSpec.destinationNetwork.opaqueNetworkType)) {
                  VirtualEthernetCard.OpaqueNetworkBackingInfo backingInfo =
                        new VirtualEthernetCard.OpaqueNetworkBackingInfo();
                  backingInfo.opaqueNetworkId = migrateVmSpec.destinationNetwork.opaqueNetworkId;
                  backingInfo.opaqueNetworkType = migrateVmSpec.destinationNetwork.opaqueNetworkType;

                  virtualDeviceSpec.device.backing = backingInfo;
               } else if (StringUtils.isNotEmpty(migrateVmSpec.destinationNetwork.networkName)) {
                  VirtualEthernetCard.NetworkBackingInfo backingInfo =
                        new VirtualEthernetCard.NetworkBackingInfo();
                  backingInfo.deviceName = migrateVmSpec.destinationNetwork.networkName;

                  virtualDeviceSpec.device.backing = backingInfo;
               }

               virtualDeviceSpecs.add(virtualDeviceSpec);
            }

            vmConfigSpec.deviceChange =
                  virtualDeviceSpecs.toArray(new VirtualDeviceSpec[virtualDeviceSpecs.size()]);

            vmReconfigureCommandSpec.configSpec = vmConfigSpec;

            vmReconfigureCommandSpecs.add(vmReconfigureCommandSpec);
         }
      }

      commandSpec.dependentSpecs =
            vmReconfigureCommandSpecs.toArray(new VmReconfigureCommandSpec[vmReconfigureCommandSpecs
                  .size()]);

      return commandSpec;
   }

   /**
    * networkType comes from the reference's type string, which the command spec builder compares
    * with simple class names such as DistributedVirtualPortgroup and OpaqueNetwork.
    */
   public static VmNetworkProperties createVmNetworkData(MigrateVmNetworkData model) {
      ManagedObjectReference networkRef = (ManagedObjectReference) model.provider;
      VmNetworkProperties vmNetwork = new VmNetworkProperties();

      vmNetwork.networkName = model.networkName;
      vmNetwork.networkKey = model.networkKey;
      vmNetwork.networkType = networkRef.getType();
      vmNetwork.dvsUuid = model.dvsUuid;
      vmNetwork.opaqueNetworkId = model.opaqueNetworkId;
      vmNetwork.opaqueNetworkType = model.opaqueNetworkType;

      return vmNetwork;
   }

   /**
    * A VM gets a spec only if its host string is in hostUids and at least one of its adapters is
    * on the source network. For example, three VMs where one is on a host outside hostUids and one
    * has no matching adapter give a single spec.
    */
   public static MigrateVmVnicsSpec[] createMigrateVmVnicsSpecs(MigrateVmData[] vmDataModels,
         MigrateVmNetworkData sourceNetworkData, Set<String> hostUids) {
      List<MigrateVmVnicsSpec> specs = new ArrayList<MigrateVmVnicsSpec>();

      for (MigrateVmData data : vmDataModels) {
         if (hostUids.contains(ManagedObjectUtil.morefToString(data.host))) {
            VirtualEthernetCard[] vnics = getNicsBackedByNetwork(data, sourceNetworkData);

            if (vnics.length > 0) {
               MigrateVmVnicsSpec spec = new MigrateVmVnicsSpec();

               spec.vmChangeVersion = data.changeVersion;
               spec.vmRef = (ManagedObjectReference) data.provider;
               spec.vnics = vnics;

               specs.add(spec);
            }
         }
      }

      return specs.toArray(new MigrateVmVnicsSpec[specs.size()]);
   }

   /**
    * A null device list yields an empty array, which the caller treats as nothing to migrate for
    * that VM.
    */
   private static VirtualEthernetCard[] getNicsBackedByNetwork(MigrateVmData vmDataModel,
         MigrateVmNetworkData sourceNetworkData) {
      List<VirtualEthernetCard> nics = new ArrayList<VirtualEthernetCard>();

      if (vmDataModel.virtualDevices == null) {
         return new VirtualEthernetCard[0];
      }

      for (VirtualDevice device : vmDataModel.virtualDevices) {
         if (device instanceof VirtualEthernetCard &&
               isAdapterBackedBySourceNetwork((ManagedObjectReference) sourceNetworkData.provider,
                     sourceNetworkData.networkKey, sourceNetworkData.opaqueNetworkId,
                     sourceNetworkData.opaqueNetworkType, (VirtualEthernetCard) device)) {
            nics.add((VirtualEthernetCard) device);
         }
      }

      return nics.toArray(new VirtualEthernetCard[nics.size()]);
   }

   /**
    * Matching depends on the kind of backing. A standard backing must reference the source
    * network. A port backing needs a portgroup source whose key equals the port's portgroupKey. An
    * opaque backing must match both id and type. A legacy backing matches any source, and any
    * other backing never matches. A null reference or a null card is never matched.
    */
   private static boolean isAdapterBackedBySourceNetwork(ManagedObjectReference sourceNetworkRef,
         String sourceNetworkKey, String opaqueNetworkId, String opaqueNetworkType,
         VirtualEthernetCard virtualEthernetCard) {

      if (sourceNetworkRef == null || virtualEthernetCard == null) {
         return false;
      }

      if (virtualEthernetCard.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
         VirtualEthernetCard.NetworkBackingInfo backingInfo =
               (VirtualEthernetCard.NetworkBackingInfo) virtualEthernetCard.backing;
         if (backingInfo.network.equals(sourceNetworkRef)) {
            return true;
         }
      } else if (virtualEthernetCard.backing instanceof
            VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         VirtualEthernetCard.DistributedVirtualPortBackingInfo portBackingInfo =
               (VirtualEthernetCard.DistributedVirtualPortBackingInfo) virtualEthernetCard.backing;

         // A port backing without a port connection is not matched, and a non-portgroup source
         // never matches a port backing even if the keys happen to be equal.
         if (ManagedObjectUtil.isOfType(sourceNetworkRef, DistributedVirtualPortgroup.class) &&
               portBackingInfo.port != null &&
               portBackingInfo.port.portgroupKey.equals(sourceNetworkKey)) {
               return true;
         }
      } else if (virtualEthernetCard.backing instanceof
            VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueBackingInfo =
               (VirtualEthernetCard.OpaqueNetworkBackingInfo) virtualEthernetCard.backing;

         return
               opaqueBackingInfo.opaqueNetworkId.equals(opaqueNetworkId) &&
               opaqueBackingInfo.opaqueNetworkType.equals(opaqueNetworkType);
      } else if ((Object) virtualEthernetCard.backing instanceof
            VirtualEthernetCard.LegacyNetworkBackingInfo) {
         return true;
      } else {
         // All other types of VirtualEthernetCard backings are not matched
         return false;
      }

      // Reached only when a standard or port backing was found but did not match.
      return false;
   }

   /**
    * Fills one list row for a VM and one adapter. Rows start unchecked, and the adapter label
    * stays unset when the card has no device info.
    */
   private static MigrateVmNetworkingProperties.VmListItem createListItem(MigrateVmData vmDataModel,
         VirtualEthernetCard adapter, Set<String> hostUids) {
      MigrateVmNetworkingProperties.VmListItem vmItem = new MigrateVmNetworkingProperties.VmListItem();

      ManagedObjectReference vmRef = (ManagedObjectReference) vmDataModel.provider;
      // Special characters in the VM name are escaped through MixedUtil before the name is shown.
      vmItem.name = MixedUtil.escapeVimEntityNameSpecialChars(vmDataModel.vmName);
      vmItem.iconId = vmDataModel.vmIconId;
      vmItem.vmId = ManagedObjectUtil.morefToString(vmRef);
      vmItem.isChecked = false;

      if (adapter.deviceInfo != null) {
         vmItem.adapter = adapter.deviceInfo.label;
      }

      vmItem.virtualEthernetCard = adapter;
      // Consider inaccessible if the host does not match
      vmItem.isAccessible =
            vmDataModel.host == null || hostUids == null ||
            hostUids.contains(ManagedObjectUtil.morefToString(vmDataModel.host));
      // An unknown host or a null host set counts as accessible; only inaccessible rows get the
      // localized tooltip.
      vmItem.itemTooltip = vmItem.isAccessible ? null : NetworkStringUtil
            .getString("migrateVmNetworking.inaccessibleNetwork");

      vmItem.hostName = vmDataModel.hostName;
      vmItem.changeVersion = vmDataModel.changeVersion;

      return vmItem;
   }
}
