/*
 * Builds switch diagram models for one distributed switch: for each requested portgroup, a model
 * listing the VM network cards on it, and a list of SR-IOV physical adapter models from external
 * host candidates that back VM SR-IOV cards. Both public build methods call initialize first,
 * which fills three lookups from the spec only once per instance: named VMs, non-uplink ports by
 * key, and external pnic candidates by host. addVirtualMachines keeps the devices backed by a port
 * on this switch and portgroup and turns each into a model through createPortModel. A last pass
 * fills MAC addresses for VMs with several cards.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.VirtualMachine.ConnectionState;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortConnectee.ConnecteeType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.DistributedVirtualPortBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard.SriovBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovPortModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.DvsAddHostWizardUtil;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

/**
 * The default implementation of the {@link SwitchDiagramPortgroupVmsBuilder} interface.
 * For external SR-IOV physical function models the relevant {@link SwitchDiagramExternalPnicSpec}
 * candidates are also needed.
 */
public class SwitchDiagramPortgroupVmsBuilderImpl extends SwitchDiagramBuilderBase implements
      SwitchDiagramPortgroupVmsBuilder {
   /**
    * Prefix of the fallback port model id, built from the VM reference value and the device key;
    * it stays only when no port with a key is found for the device.
    */
   private static final String UNBOUND_VM_KEY_PREFIX = "UNB_";
   /**
    * Host reference value, then the pnic PCI id; the resulting id is also the key that removes
    * duplicate adapters.
    */
   private static final String EXTERNAL_SRIOV_ADAPTER_ID_FORMAT = "externalSriovPnic_%s_%s";

   /**
    * Set by initialize after the lookups are filled, so later build calls on the same instance
    * reuse them as they are.
    */
   private boolean initialized;
   private SwitchDiagramSpec _switchDiagramSpec;
   private String _dvsUuid;
   private Set<String> _portgroupKeys;

   /**
    * Only VMs with a non-empty name; HashSet iteration order is unspecified, which is why each
    * portgroup's cards are sorted after building.
    */
   private Set<SwitchDiagramVmSpec> _vmSpecs = new HashSet<>();
   /**
    * Keyed by hostRef.toString() and matched against vmSpec.host.toString(); a later candidate for
    * the same host replaces an earlier one.
    */
   private Map<String, SwitchDiagramExternalPnicSpec> _externalPnicSpecsMap
      = new HashMap<>();
   /**
    * Stays null with the three-argument constructor, and then buildExternalSriovPnicModels returns
    * an empty list.
    */
   private SwitchDiagramExternalPnicSpec[] _externalPnicCandidates = null;

   /**
    * Keys of the requested portgroups that are NSX portgroups.
    */
   private Set<String> _nsxPortgroupKeys = new HashSet<>();
   /**
    * Non-uplink ports by port key, looked up with the portKey of a device's port backing.
    */
   private Map<String, DistributedVirtualPort> _portsMap = new HashMap<>();


   /**
    * Creates new {@link SwitchDiagramPortgroupVmsBuilder} instance
    *
    * @param switchDiagramSpec the switch diagram spec
    * @param dvsUuid the UUID of the requested virtual switch
    * @param portgroupKeys the requested portgroup keys
    */
   public SwitchDiagramPortgroupVmsBuilderImpl(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys) {
      // These checks run in every constructor, because the other two delegate here first.
      if (switchDiagramSpec == null) {
         throw new IllegalArgumentException("switchDiagramSpec cannot be null");
      }

      if (switchDiagramSpec.dvsSpec == null) {
         throw new IllegalArgumentException("dvsSpec cannot be null");
      }

      if (StringUtil.isNullOrEmpty(dvsUuid)) {
         throw new IllegalArgumentException("dvsUuid cannot be null or empty");
      }

      _switchDiagramSpec = switchDiagramSpec;
      _dvsUuid = dvsUuid;
      // Duplicate keys collapse in the set, so each portgroup is built only once.
      _portgroupKeys = new HashSet<>(Arrays.asList(portgroupKeys));
   }

   /**
    * Creates new {@link SwitchDiagramPortgroupVmsBuilder} instance with external pnic candidates
    *
    * @param switchDiagramSpec the switch diagram spec
    * @param dvsUuid the UUID of the requested virtual switch
    * @param portgroupKeys the requested portgroup keys
    * @param externalPnicCandidates the external pnic candidates
    */
   public SwitchDiagramPortgroupVmsBuilderImpl(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys,
         SwitchDiagramExternalPnicSpec[] externalPnicCandidates) {
      this(switchDiagramSpec, dvsUuid, portgroupKeys);
      _externalPnicCandidates = externalPnicCandidates;
   }

   /**
    * Creates new {@link SwitchDiagramPortgroupVmsBuilder} instance with external pnic candidates
    * and the keys of the NSX portgroups among the requested ones
    */
   public SwitchDiagramPortgroupVmsBuilderImpl(
         SwitchDiagramSpec switchDiagramSpec,
         String dvsUuid,
         String[] portgroupKeys,
         SwitchDiagramExternalPnicSpec[] externalPnicCandidates,
         String[] nsxPortgroupKeys) {
      this(switchDiagramSpec, dvsUuid, portgroupKeys, externalPnicCandidates);
      // With null keys the set stays empty and no portgroup is marked as NSX.
      if (nsxPortgroupKeys != null) {
         _nsxPortgroupKeys.addAll(Arrays.asList(nsxPortgroupKeys));
      }
   }

   /**
    * Returns one model per distinct requested key, in set order, each with its VM card models
    * sorted by title.
    */
   @Override
   public List<PortGroupModel> buildPortgroupVmsModels() {
      List<PortGroupModel> portGroupModels = new ArrayList<>();

      initialize();

      for (String portgroupKey : _portgroupKeys) {

         PortGroupModel portGroupModel = new PortGroupModel();
         portGroupModel.portgroupKey = portgroupKey;
         portGroupModel.isNsxPortgroup = _nsxPortgroupKeys.contains(portgroupKey);

         addVirtualMachines(portGroupModel, portgroupKey);

         // Sorts only the cards of this portgroup, case-insensitively by VM title.
         sortVms(portGroupModel.vmVnics);

         portGroupModels.add(portGroupModel);
      }
      return portGroupModels;
   }

   /**
    * Pairs each pnic of a VM host's external candidate with the first SR-IOV card of that VM whose
    * physical function id equals the pnic PCI address.
    */
   @Override
   public List<SriovAdapterModel> buildExternalSriovPnicModels() {
      List<SriovAdapterModel> externalSriovAdapterModels = new ArrayList<>();
      Set<String> addedAdapterIds = new HashSet<>();

      initialize();

      for (SwitchDiagramVmSpec vmSpec : _vmSpecs) {

         // VMs without a host cannot be matched to a candidate, which is keyed by host.
         if (vmSpec == null || vmSpec.host == null) {
            continue;
         }

         SwitchDiagramExternalPnicSpec externalPnicSpec =
            _externalPnicSpecsMap.get(vmSpec.host.toString());

         // No candidate for the host, or a VM with no devices, gives no adapter.
         if (externalPnicSpec == null || ArrayUtil.isNullOrEmpty(vmSpec.devices)) {
            continue;
         }

         for (PhysicalNic pnic : externalPnicSpec.physicalNics) {
            if (pnic == null) {
               continue;
            }

            for (VirtualDevice device : vmSpec.devices) {
               if (device instanceof VirtualSriovEthernetCard) {
                  SriovBackingInfo sriovBackingInfo =
                     ((VirtualSriovEthernetCard) device).sriovBacking;

                  if (sriovBackingInfo == null
                     || sriovBackingInfo.physicalFunctionBacking == null
                     || StringUtil.isNullOrEmpty(sriovBackingInfo.physicalFunctionBacking.id)
                     || !sriovBackingInfo.physicalFunctionBacking.id.equals(pnic.pci)) {
                     // Device does not match physical adapter
                     continue;
                  }

                  SriovAdapterModel adapterModel = new SriovAdapterModel();
                  adapterModel.hostName = externalPnicSpec.hostName;
                  adapterModel.hostValue = externalPnicSpec.hostRef.getValue();
                  adapterModel.title = pnic.device;
                  adapterModel.labelOne = pnic.device;
                  adapterModel.labelTwo = externalPnicSpec.hostName;
                  adapterModel.portStatus = PortStatus.NA;
                  adapterModel.physicalFunctionId = pnic.pci;
                  // For example, host value "host-12" and PCI "0000:03:00.0" give
                  // "externalSriovPnic_host-12_0000:03:00.0".
                  adapterModel.id =
                     String.format(EXTERNAL_SRIOV_ADAPTER_ID_FORMAT, vmSpec.host.getValue(), pnic.pci);

                  // Check whether uplink is connected
                  if (pnic.linkSpeed != null) {
                     adapterModel.pNicLinkUp = true;
                     adapterModel.linkSpeed = Integer.toString(pnic.linkSpeed.speedMb);
                     adapterModel.duplex = SwitchDiagramUtil.getDuplexString(pnic.linkSpeed.duplex);
                     adapterModel.portStatus = PortStatus.CONNECTED;
                  }

                  // add returns false for an id already seen, so a pnic backing cards of several
                  // VMs on the same host appears once.
                  if (addedAdapterIds.add(adapterModel.id)) {
                     externalSriovAdapterModels.add(adapterModel);
                  }
                  // Stops after the first matching card for this pnic, since further matches would
                  // give the same id.
                  break;
               }
            }
         }
      }

      return externalSriovAdapterModels;
   }

   /**
    * The three fills are independent of each other; the flag makes the second build call skip
    * them.
    */
   private void initialize() {
      if (!initialized) {
         initializeVmSpecsSet();
         initializePortsMap();
         initializePnicSpecsMap();
         initialized = true;
      }
   }

   private void sortVms(List<PortModel> vmVnics) {
      Collections.sort(vmVnics, new Comparator<PortModel>() {
         @Override
         public int compare(PortModel vm1, PortModel vm2) {
            // A null title would throw here.
            return vm1.title.compareToIgnoreCase(vm2.title);
         }
      });
   }

   private void initializeVmSpecsSet() {

      // VMs with a null or empty name are left out of both build methods.
      if (!ArrayUtil.isNullOrEmpty(_switchDiagramSpec.dvsSpec.vms)) {
         for (SwitchDiagramVmSpec vmSpec : _switchDiagramSpec.dvsSpec.vms) {
            if (!StringUtil.isNullOrEmpty(vmSpec.name)) {
               _vmSpecs.add(vmSpec);
            }
         }
      }
   }

   private void initializePortsMap() {

      if (!ArrayUtil.isNullOrEmpty(_switchDiagramSpec.nonUplinkPorts)) {
         for (DistributedVirtualPort distributedVirtualPort
            : _switchDiagramSpec.nonUplinkPorts) {
            // Ports without a key cannot be looked up and are skipped.
            if (distributedVirtualPort != null
               && !StringUtil.isNullOrEmpty(distributedVirtualPort.key)) {
               _portsMap.put(distributedVirtualPort.key, distributedVirtualPort);
            }
         }
      }
   }

   private void initializePnicSpecsMap() {

      if (!ArrayUtil.isNullOrEmpty(_externalPnicCandidates)) {
         for (SwitchDiagramExternalPnicSpec spec : _externalPnicCandidates) {
            if (spec != null) {
               // Uses the reference's string form so it matches the lookup done with
               // vmSpec.host.toString().
               _externalPnicSpecsMap.put(spec.hostRef.toString(), spec);
            }
         }
      }
   }

   /**
    * Adds one model per matching card of every non-secondary VM to the portgroup, then groups them
    * by VM for the MAC pass.
    */
   private void addVirtualMachines(PortGroupModel portGroupModel, String portgroupKey) {
      // Used to group vm nics belonging to the same vm
      Map<ManagedObjectReference, List<PortModel>> vmToPortModelMap = new HashMap<>();

      // Create nic models and add them to the portgroup
      for (SwitchDiagramVmSpec vmSpec : _vmSpecs) {
         // skip secondary FT VMs
         boolean isSecondaryVm = vmSpec.ftInfo != null
               && DvsAddHostWizardUtil.isSecondaryVm(vmSpec.ftInfo.role);
         // Secondary fault tolerance VMs are skipped, so only the primary copy is drawn.
         if (isSecondaryVm || ArrayUtil.isNullOrEmpty(vmSpec.devices)) {
            continue;
         }

         List<VirtualDevice> portBackingDevicesForPortgroup = new ArrayList<>();

         for (VirtualDevice device : vmSpec.devices) {
            // Cards not backed by a distributed port, for example on a standard switch, are
            // ignored.
            if (!(device.backing instanceof DistributedVirtualPortBackingInfo)) {
               continue;
            }

            if (((DistributedVirtualPortBackingInfo) device.backing).port == null
               || !_dvsUuid.equals(((DistributedVirtualPortBackingInfo) device.backing).port.switchUuid)) {
               // Device is not connected to the requested dvSwitch
               continue;
            }

            // Objects.equals also treats two null keys as equal.
            if (Objects.equals(portgroupKey,
               ((DistributedVirtualPortBackingInfo) device.backing).port.portgroupKey)) {
               portBackingDevicesForPortgroup.add(device);
            }
         }

         // If the vm has more than one device in the portgroup they will be differentiated by their
         // mac addresses
         boolean includeMac = portBackingDevicesForPortgroup.size() > 1;

         for (VirtualDevice device : portBackingDevicesForPortgroup) {
            DistributedVirtualPortBackingInfo deviceBacking =
               (DistributedVirtualPortBackingInfo) device.backing;

            // May be null when the spec has no port with this key; createPortModel then keeps the
            // fallback id and NA status.
            DistributedVirtualPort port = _portsMap.get(deviceBacking.port.portKey);

            PortModel portModel = createPortModel(vmSpec, device, port, includeMac);
            portGroupModel.vmVnics.add(portModel);

            // The map is local to this portgroup, so a VM counts as multi-card only within it.
            mapVmToPortView(vmSpec.provider, portModel, vmToPortModelMap);
         }
      }
      // Runs once after all VMs, when each VM's full card list for the portgroup is known.
      processPortViewsMacAddress(vmToPortModelMap);
   }

   /**
    * Fills a model from the VM spec, the card and its port, if the port was found.
    */
   private PortModel createPortModel(SwitchDiagramVmSpec vmSpec, VirtualDevice device,
         DistributedVirtualPort port, boolean includeMac) {
      // SR-IOV cards get the subclass so the physical function id can be stored below.
      PortModel portModel = (device instanceof VirtualSriovEthernetCard) ?
         new SriovPortModel() : new PortModel();
      portModel.portConnecteeType = ConnecteeType.vmVnic;
      portModel.title = getVmTitle(vmSpec);

      if (vmSpec.provider != null) {
         portModel.vmValue = vmSpec.provider.getValue();
         // The id helps differentiate between two or more nics that belong to the same VM
         portModel.id = UNBOUND_VM_KEY_PREFIX + vmSpec.provider.getValue() + device.key;
      }

      portModel.portStatus = PortStatus.NA;

      // The port key replaces the fallback id, and the port's status replaces NA.
      if (port != null) {
         if (port.key != null) {
            portModel.id = port.key;
         }

         portModel.portStatus = getPortConnectionStatus(port);
      }
      if (vmSpec.connectionState == ConnectionState.orphaned) {
         portModel.isOrphanedVm = true;
      }
      portModel.vmName = MixedUtil.unescapeVimEntityNameSpecialChars(vmSpec.name);
      portModel.powerState = vmSpec.powerState;
      portModel.virtualDeviceKey = device.key;
      if (vmSpec.host != null) {
         portModel.hostValue = vmSpec.host.getValue();
      }
      // The MAC is added only to tell apart several cards of one VM.
      if (includeMac) {
         portModel.macAddress = SwitchDiagramUtil.getMacAddress(port, device);
      }

      if (device instanceof VirtualSriovEthernetCard) {
         SriovBackingInfo sriovBackingInfo = ((VirtualSriovEthernetCard) device).sriovBacking;
         if (sriovBackingInfo != null && sriovBackingInfo.physicalFunctionBacking != null) {
            ((SriovPortModel) portModel).physicalFunctionId = sriovBackingInfo.physicalFunctionBacking.id;
         }
      }

      // Never null; an empty array when the port or its teaming policy is missing.
      portModel.activeUplinkPorts = getActiveUplinkPorts(
         (DistributedVirtualPortBackingInfo) device.backing);

      return portModel;
   }

   /**
    * Unescapes the name and appends the localized secondary text for fault tolerance secondaries;
    * returns null for a null spec.
    */
   private String getVmTitle(SwitchDiagramVmSpec vmSpec) {
      String vmName = null;
      if (vmSpec != null) {
         boolean showSecondaryText = vmSpec.ftInfo != null
               && DvsAddHostWizardUtil.isSecondaryVm(vmSpec.ftInfo.role);
         vmName = MixedUtil.unescapeVimEntityNameSpecialChars(vmSpec.name);
         if (showSecondaryText && vmName != null) {
            vmName += NetworkStringUtil.getString("SwitchDiagram.secondaryText");
         }
      }
      return vmName;
   }

   /**
    * Appends the model to the VM's list, creating the list the first time; HashMap accepts a null
    * reference, so VMs without one share a single list.
    */
   private void mapVmToPortView(
         ManagedObjectReference vm, PortModel portModel,
         Map<ManagedObjectReference, List<PortModel>> vmToPortView) {
      List<PortModel> vmPortModels = vmToPortView.get(vm);
      if (vmPortModels == null) {
         vmPortModels = new ArrayList<>();
         vmToPortView.put(vm, vmPortModels);
      }

      vmPortModels.add(portModel);
   }

   /**
    * Reads the active uplinks from the teaming order of the port found by the backing's port key.
    */
   private String[] getActiveUplinkPorts(DistributedVirtualPortBackingInfo portBackingInfo) {
      String[] result = null;
      if (portBackingInfo != null && portBackingInfo.port != null &&
         !StringUtil.isNullOrEmpty(portBackingInfo.port.portKey)) {

         DistributedVirtualPort dvPort = _portsMap.get(portBackingInfo.port.portKey);
         if (dvPort != null && dvPort.config != null &&
            dvPort.config.setting instanceof VmwarePortConfigPolicy) {

            VmwarePortConfigPolicy policy = (VmwarePortConfigPolicy) dvPort.config.setting;

            if (policy.uplinkTeamingPolicy != null &&
               policy.uplinkTeamingPolicy.uplinkPortOrder != null) {

               result = policy.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort;
            }
         }
      }

      // Callers always get an array, so no null check is needed on activeUplinkPorts.
      if (result == null) {
         // In case of error simply set an empty array
         result = new String[0];
      }
      return result;
   }

   /**
    * For VMs with more than one card in the portgroup, sets a MAC only on models that have none
    * yet and carry a virtual device, passing no port.
    */
   private void processPortViewsMacAddress(Map<ManagedObjectReference,
         List<PortModel>> vmToPortModelMap) {

      for (Entry<ManagedObjectReference, List<PortModel>> entry : vmToPortModelMap.entrySet()) {
         if (entry.getValue().size() > 1) {
            for (PortModel portModel : entry.getValue()) {
               if (portModel.macAddress == null && portModel.virtualDevice != null) {
                  portModel.macAddress =
                     SwitchDiagramUtil.getMacAddress(null, portModel.virtualDevice);
               }
            }
         }
      }
   }

}
