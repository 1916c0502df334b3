/*
 * Builds per-portgroup lists of VM network adapters for a chosen set of networks. For each VM spec
 * it groups the VM's devices by backing network, keeping only networks in the selected set. Each
 * kept device becomes a port model, plain or SRIOV, and is attached to a portgroup model looked up
 * or created by the backing's device name. The collected portgroup models live in a map on the
 * builder, and each list is sorted by VM name before a copy of the values is returned. External
 * SRIOV pnic models are built separately by SwitchDiagramUtil from the same VM specs.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet2;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovPortModel;
import com.vmware.vsphere.client.h5.network.switchdiagram.model.internal.VirtualDeviceType;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilder;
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

import org.apache.commons.lang3.ArrayUtils;

/**
 * This is the builder for Vss Diagram VM model based on
 * {@link com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec}.
 *
 */
public class VssDiagramPortgroupVmsBuilderImpl implements
      VssDiagramPortgroupVmsBuilder {

   /**
    * The VM specs are read by both buildPortgroupVmsModels and buildExternalSriovPnicModels.
    */
   private SwitchDiagramVmSpec[] vmSpecs;

   // portgroup by network name associated with the host
   private Map<String, PortGroupModel> portgroupsByNetworkName =
         new HashMap<String, PortGroupModel>();

   // network refs for the selected portgroup objects
   private Set<ManagedObjectReference> networkRefsSet =
         new HashSet<ManagedObjectReference>();
   
   /**
    * Creates instance of VssDiagramPortgroupVmsBuilderImpl
    * @param vmSpecs compute specs and compute values needed to build the network models
    * @param networkRefs portgroup networks
    */
   public VssDiagramPortgroupVmsBuilderImpl(SwitchDiagramVmSpec[] vmSpecs, 
         ManagedObjectReference[] networkRefs) {
      if (vmSpecs == null) {
         throw new IllegalArgumentException("vmSpecs cannot be null");
      }
      if (networkRefs == null) {
         throw new IllegalArgumentException("networkRefs cannot be null");
      }

      this.vmSpecs = vmSpecs;
      // Both arrays must be non-null; references that are equal collapse into one set entry.
      networkRefsSet.addAll(Arrays.asList(networkRefs));
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilder#buildPortgroupVmsModels()
    */
   @Override
   public List<PortGroupModel> buildPortgroupVmsModels() {
      for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
         // VMs with a null or empty device array contribute nothing.
         if (ArrayUtils.isEmpty(vmSpec.devices)) {
            continue;
         }

         // create map of selected network refs -> vnics
         Map<ManagedObjectReference, List<VirtualDevice>> devicesPerNetwork =
               getDevicesPerNetwork(vmSpec.devices);

         // process vnics on selected portgroups networks
         for (ManagedObjectReference networkRef : networkRefsSet) {
            // Null when the VM has no adapter on this selected network.
            List<VirtualDevice> devices = devicesPerNetwork.get(networkRef);
            if(devices != null) {
               // MAC addresses are shown only to tell apart several adapters of one VM on the same
               // network: two adapters on a network both show their MAC, while a single adapter
               // shows none.
               boolean includeMac = devices.size() > 1;
               for (VirtualDevice device : devices) {
                  PortGroupModel portGroup =
                        getPortgroupByName(((VirtualEthernetCard.NetworkBackingInfo) device.backing).deviceName);
                  PortModel portModel = buildPortModel(device, vmSpec, includeMac);
                  portGroup.vmVnics.add(portModel);
               }
            }
         }
      }

      // Only networks that received at least one adapter have a portgroup model, and its id is the
      // network name.
      Collection<PortGroupModel> portgroupModels = portgroupsByNetworkName.values();
      for (PortGroupModel portGroupModel : portgroupModels) {
         sortVms(portGroupModel.vmVnics);
      }

      // The returned list is a new list over the map's values.
      return new ArrayList<PortGroupModel>(portgroupModels);
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilder#
    * buildExternalSriovPnicModels(com.vmware.vsphere.client.network.switchdiagram.api.spec.
    * SwitchDiagramExternalPnicSpec)
    */
   @Override
   public List<SriovAdapterModel> buildExternalSriovPnicModels(
         SwitchDiagramExternalPnicSpec externalPnicSpec) {
      // Built from the same VM specs this builder holds.
      return SwitchDiagramUtil.buildExternalSriovPnicModels(externalPnicSpec, vmSpecs);
   }

   private PortModel buildPortModel(VirtualDevice networkAdapter,
         SwitchDiagramVmSpec vmSpec, boolean includeMac) {
      PortModel portModel;
      // SRIOV adapters get a SriovPortModel so a physical function id can be attached when the
      // backing provides one.
      if (networkAdapter instanceof VirtualSriovEthernetCard) {
         portModel = new SriovPortModel();
         if (((VirtualSriovEthernetCard) networkAdapter).sriovBacking != null
               && ((VirtualSriovEthernetCard) networkAdapter).sriovBacking.physicalFunctionBacking != null) {
            ((SriovPortModel) portModel).physicalFunctionId =
                  ((VirtualSriovEthernetCard) networkAdapter).sriovBacking.physicalFunctionBacking.id;
         }
      } else {
         portModel = new PortModel();
      }
      portModel.portConnecteeType = PortConnectee.ConnecteeType.vmVnic;
      // The id joins the VM's provider value with the device key, so provider value "v" and key
      // 4000 give "v4000", unique per VM adapter.
      portModel.id = vmSpec.provider.getValue() + Integer.toString(networkAdapter.key);
      portModel.virtualDeviceKey = networkAdapter.key;
      portModel.vmName = vmSpec.name;
      portModel.title = vmSpec.name;
      portModel.powerState = vmSpec.powerState;
      // A port shows connected only when the VM is powered on; suspended or off VMs show
      // disconnected.
      portModel.portStatus = VirtualMachine.PowerState.poweredOn.equals(vmSpec.powerState) ? 
                  PortStatus.CONNECTED : PortStatus.DISCONNECTED;
      portModel.isOrphanedVm = VirtualMachine.ConnectionState.orphaned.equals(vmSpec.connectionState);
      portModel.vmValue = vmSpec.provider.getValue();
      if (includeMac) {
         portModel.macAddress = ((VirtualEthernetCard) networkAdapter).macAddress;
      }
      if (networkAdapter instanceof VirtualSriovEthernetCard) {
         if (((VirtualSriovEthernetCard) networkAdapter).sriovBacking != null
               && ((VirtualSriovEthernetCard) networkAdapter).sriovBacking.physicalFunctionBacking != null) {
            ((SriovPortModel) portModel).physicalFunctionId =
                  ((VirtualSriovEthernetCard) networkAdapter).sriovBacking.physicalFunctionBacking.id;
         }
         // The branches test SRIOV first, then each emulated adapter class; any other adapter
         // class leaves virtualDeviceType unset.
         portModel.virtualDeviceType = VirtualDeviceType.SRIOV_PASSTHROUGH.name();
      } else if (networkAdapter instanceof VirtualE1000) {
         portModel.virtualDeviceType = VirtualDeviceType.E1000.name();
      } else if (networkAdapter instanceof VirtualE1000e) {
         portModel.virtualDeviceType = VirtualDeviceType.E1000E.name();
      } else if (networkAdapter instanceof VirtualVmxnet2) {
         portModel.virtualDeviceType = VirtualDeviceType.VMXNET2.name();
      } else if (networkAdapter instanceof VirtualVmxnet3) {
         portModel.virtualDeviceType = VirtualDeviceType.VMXNET3.name();
      }

      return portModel;
   }

   private Map<ManagedObjectReference, List<VirtualDevice>> getDevicesPerNetwork(
         VirtualDevice[] devices) {
      Map<ManagedObjectReference, List<VirtualDevice>> result = 
            new HashMap<ManagedObjectReference, List<VirtualDevice>>();
      for (VirtualDevice device : devices) {
         if (device != null
               && device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
            VirtualEthernetCard.NetworkBackingInfo backing =
                  (VirtualEthernetCard.NetworkBackingInfo) device.backing;
            // Devices with a null network, or one outside the selected set, are dropped before
            // grouping.
            if (backing.network != null && networkRefsSet.contains(backing.network)) {
               List<VirtualDevice> devicesOnNetwork = result.get(backing.network);
               // A device list is created lazily for the first adapter found on each network,
               // keeping the adapters in device-array order.
               if (devicesOnNetwork == null) {
                  devicesOnNetwork = new ArrayList<VirtualDevice>();
                  result.put(backing.network, devicesOnNetwork);
               }
               devicesOnNetwork.add(device);
            }
         }
      }

      return result;
   }

   /**
    * Returns the existing model for the name or creates and registers one, so every adapter on the
    * same network lands in one model.
    */
   private PortGroupModel getPortgroupByName(String name) {
      PortGroupModel portGroup = portgroupsByNetworkName.get(name);
      if (portGroup == null) {
         portGroup = new PortGroupModel();
         portGroup.id = name;
         portgroupsByNetworkName.put(name, portGroup);
      }
      return portGroup;
   }

   private void sortVms(List<PortModel> vmVnics) {
      Collections.sort(vmVnics, new Comparator<PortModel>() {
         @Override
         public int compare(PortModel vm1, PortModel vm2) {
            // VM names are compared ignoring case, so "alpha" sorts before "Beta".
            return vm1.vmName.compareToIgnoreCase(vm2.vmName);
         }
      });
   }
}
