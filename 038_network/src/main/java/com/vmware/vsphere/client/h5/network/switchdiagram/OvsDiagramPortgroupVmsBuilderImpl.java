/*
 * Groups the network adapters of a set of VMs by the opaque network that backs each one, and turns
 * them into diagram port group models with one port per adapter. The constructor takes the VM
 * specs and the opaque network keys to show. buildPortgroupVmsModels then walks each VM:
 * getDevicesPerNetwork buckets the VM's adapters by network, getPortgroupByNetworkId creates each
 * port group lazily, and buildPortModel builds the port that is appended to it. The port groups
 * live in a map held on the instance; the build fills it and nothing clears it. Before the map's
 * values are returned, each group's ports are sorted by VM name. SR-IOV pNIC models are delegated
 * to SwitchDiagramUtil with the same VM specs.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OvsDiagramPortgroupVmsBuilderImpl
      implements OvsDiagramPortgroupVmsBuilder {

   /**
    * Held as passed in and also handed to SwitchDiagramUtil for the SR-IOV models.
    */
   private final SwitchDiagramVmSpec[] vmSpecs;
   /**
    * Port groups keyed by opaque network id. An entry appears only once some VM adapter is backed
    * by that network, so networks without VMs yield no model.
    */
   private Map<String, PortGroupModel> portgroupsByNetworkId = new HashMap<String, PortGroupModel>();
   /**
    * Networks to show. As a set, duplicate keys collapse and lookups in getDevicesPerNetwork take
    * constant time.
    */
   private Set<String> networkKeysSet = new HashSet<String>();

   public OvsDiagramPortgroupVmsBuilderImpl(
         SwitchDiagramVmSpec[] ovsDiagramVmSpecs, String[] opaqueNetworkKeys) {

      if (ovsDiagramVmSpecs == null) {
         throw new IllegalArgumentException("ovsDiagramVmSpecs cannot be null");
      }

      if (opaqueNetworkKeys == null) {
         throw new IllegalArgumentException("opaqueNetworkKeys cannot be null");
      }

      vmSpecs = ovsDiagramVmSpecs;

      networkKeysSet.addAll(Arrays.asList(opaqueNetworkKeys));
   }

   public List<PortGroupModel> buildPortgroupVmsModels() {
      for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
         if (ArrayUtil.isNullOrEmpty(vmSpec.devices)) {
            // No devices on this VM
            continue;
         }

         // Only adapters backed by one of the shown networks end up in this map, so networks this
         // VM does not use are skipped below.
         Map<String, List<VirtualDevice>> devicesPerNetwork = getDevicesPerNetwork(vmSpec.devices);

         for (String network : networkKeysSet) {
            List<VirtualDevice> devices = devicesPerNetwork.get(network);
            if (devices == null) {
               continue;
            }

            // Add macAddress only if the vm has more than one port on this
            // network
            boolean includeMac = devices.size() > 1;

            // For example, a VM with two adapters on network n1 and one on n2 gives MAC addresses
            // to both n1 ports but not to the n2 port.
            for (VirtualDevice device : devices) {
               // Every device here has opaque backing, because getDevicesPerNetwork kept only
               // those, and its network id equals the current network key.
               PortGroupModel portGroup = getPortgroupByNetworkId(
                     ((VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing).opaqueNetworkId);

               PortModel portModel = buildPortModel(device, vmSpec, includeMac);

               portGroup.vmVnics.add(portModel);
            }
         }
      }

      // Sort the vm vnic ports
      Collection<PortGroupModel> portgroupModels = portgroupsByNetworkId
            .values();
      // Collections.sort is stable, so the ports of one VM keep the order of that VM's device
      // array.
      for (PortGroupModel portGroupModel : portgroupModels) {
         sortVms(portGroupModel.vmVnics);
      }

      // The list order follows the HashMap and is not defined. Callers get a new list that holds
      // the same model objects as the map.
      return new ArrayList<PortGroupModel>(portgroupModels);
   }

   private PortModel buildPortModel(VirtualDevice networkAdapter,
         SwitchDiagramVmSpec vmSpec, boolean includeMac) {

      PortModel portModel = new PortModel();

      portModel.portConnecteeType = PortConnectee.ConnecteeType.vmVnic;

      // Joins the VM's managed object value and the device key as plain text, so vm-12 and 4000
      // give vm-124000.
      portModel.id = vmSpec.provider.getValue() + Integer.toString(networkAdapter.key);

      portModel.virtualDeviceKey = networkAdapter.key;

      portModel.vmName = vmSpec.name;
      portModel.title = vmSpec.name;

      portModel.powerState = vmSpec.powerState;

      // Only a powered-on VM counts as connected. A suspended or powered-off VM, or a null power
      // state, gives DISCONNECTED.
      portModel.portStatus = VirtualMachine.PowerState.poweredOn
            .equals(vmSpec.powerState)
            ? PortStatus.CONNECTED
            : PortStatus.DISCONNECTED;

      // If the VM is orphaned set this to true
      portModel.isOrphanedVm =
            VirtualMachine.ConnectionState.orphaned.equals(
                  vmSpec.connectionState);

      portModel.vmValue = vmSpec.provider.getValue();

      // Without a host, hostValue keeps its default.
      if (vmSpec.host != null) {
         portModel.hostValue = vmSpec.host.getValue();
      }

      if (includeMac) {
         portModel.macAddress =
               ((VirtualEthernetCard) networkAdapter).macAddress;
      }

      return portModel;
   }

   private Map<String, List<VirtualDevice>> getDevicesPerNetwork(
         VirtualDevice[] devices) {
      Map<String, List<VirtualDevice>> result = new HashMap<String, List<VirtualDevice>>();

      for (VirtualDevice device : devices) {
         // Null entries and adapters with any other kind of backing are ignored.
         if (device != null
               && device.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
            VirtualEthernetCard.OpaqueNetworkBackingInfo backing = (VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing;

            // Only add the VM devices that are connected to a portgroup
            // which we will show in the diagram
            if (backing.opaqueNetworkId != null
                  && networkKeysSet.contains(backing.opaqueNetworkId)) {

               List<VirtualDevice> devicesOnNetwork = result
                     .get(backing.opaqueNetworkId);
               if (devicesOnNetwork == null) {
                  devicesOnNetwork = new ArrayList<VirtualDevice>();
                  result.put(backing.opaqueNetworkId, devicesOnNetwork);
               }

               devicesOnNetwork.add(device);
            }
         }
      }

      return result;
   }

   @Override
   public List<SriovAdapterModel> buildExternalSriovPnicModels(
         SwitchDiagramExternalPnicSpec externalPnicSpec) {
      return SwitchDiagramUtil.buildExternalSriovPnicModels(externalPnicSpec, vmSpecs);
   }

   private PortGroupModel getPortgroupByNetworkId(String networkId) {
      PortGroupModel portGroup = portgroupsByNetworkId.get(networkId);

      if (portGroup == null) {
         portGroup = new PortGroupModel();
         portGroup.id = networkId;
         portgroupsByNetworkId.put(networkId, portGroup);
      }

      return portGroup;
   }

   /**
    * Compares VM names ignoring case, so alpha sorts before Beta.
    */
   private void sortVms(List<PortModel> vmVnics) {
      Comparator<PortModel> ignoreCaseComparator = new Comparator<PortModel>() {
         @Override
         public int compare(PortModel vm1, PortModel vm2) {
            return vm1.vmName.compareToIgnoreCase(vm2.vmName);
         }
      };

      Collections.sort(vmVnics, ignoreCaseComparator);
   }
}
