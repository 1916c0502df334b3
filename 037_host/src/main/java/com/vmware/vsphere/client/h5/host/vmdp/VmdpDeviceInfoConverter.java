/*
 * Builds records describing a host's PCI devices for passthrough configuration, from host PCI
 * data, passthrough state, network and storage info and per-VM virtual device lists. The
 * constructor indexes passthrough info by device id. Every builder joins each PciDevice to that
 * index by id and skips devices with no entry. createEnabledVmdpDeviceInfoList returns a flat list
 * of usable devices. The node-list methods return a tree of numbered nodes with parent links and a
 * hasChildren flag. Both attach the VMs using each device, taken from getDeviceToVMMapping, and
 * rebuild their result on every call from the fields set once in the constructor.
 */
package com.vmware.vsphere.client.h5.host.vmdp;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.AssignableHardwareConfig;
import com.vmware.vim.binding.vim.host.AssignableHardwareManager;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIPassthrough;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.host.model.VmDevicesData;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VmdpDeviceInfoConverter {

   private static final Log logger = LogFactory
         .getLog(VmdpDeviceInfoConverter.class);

   /**
    * May be null or empty, in which case every builder returns an empty result.
    */
   private final PciDevice[] pciDevicesArray;
   private final NetworkInfo networkInfo;
   private final StorageDeviceInfo storageDeviceInfo;
   /**
    * Keyed by PciPassthruInfo id, which is matched against PciDevice ids; never null, only empty.
    */
   private final Map<String, PciPassthruInfo> pciPassthruMap;
   private final boolean isHostAssignableHwCapable;
   private final ManagedObjectReference assignableHwMor;
   /**
    * Chooses the strict (enabled and active) or loose (enabled or active) availability rule, and
    * is also passed to the status helper.
    */
   private final boolean isHostRebindWithoutRebootCapable;
   private final boolean assignHwPciConfigSupported;
   /**
    * One entry per VM on the host with its virtual devices; null means no device gets VM data.
    */
   private final VmDevicesData[] vmDevicesData;
   /**
    * Only resolved to confirm the host exists before the device-to-VM mapping is built.
    */
   private final ManagedObjectReference hostRef;

   VmdpDeviceInfoConverter(PciPassthruInfo[] hostPciPassthruInfo,
         PciDevice[] pciDevicesArray, NetworkInfo networkInfo,
         StorageDeviceInfo storageDeviceInfo,
         ManagedObjectReference assignableHwMor,
         boolean isHostAssignableHwCapable, boolean isHostRebindWithoutRebootCapable,
         boolean assignHwPciConfigSupported, VmDevicesData[] vmDevicesData, ManagedObjectReference hostRef) {
      this.pciDevicesArray = pciDevicesArray;
      this.networkInfo = networkInfo;
      this.storageDeviceInfo = storageDeviceInfo;
      this.pciPassthruMap = createPassthruMap(hostPciPassthruInfo);
      this.isHostAssignableHwCapable = isHostAssignableHwCapable;
      this.assignableHwMor = assignableHwMor;
      this.isHostRebindWithoutRebootCapable = isHostRebindWithoutRebootCapable;
      this.assignHwPciConfigSupported = assignHwPciConfigSupported;
      this.vmDevicesData = vmDevicesData;
      this.hostRef = hostRef;
   }

   /**
    * A null array gives an empty map; when two entries share an id, the later one replaces the
    * earlier.
    */
   Map<String, PciPassthruInfo> createPassthruMap(PciPassthruInfo[] hostPciPassthruInfo) {
      Map<String, PciPassthruInfo> pciPassthruMap = new HashMap<String, PciPassthruInfo>();
      if(hostPciPassthruInfo == null){
         return pciPassthruMap;
      }
      for(PciPassthruInfo info : hostPciPassthruInfo) {
         pciPassthruMap.put(info.getId(), info);
      }

      return pciPassthruMap;
   }

   /**
    * Returns one record per PCI device that has passthrough info and passes isPciDeviceAvailable,
    * in the order of pciDevicesArray; the elements are VmdpDeviceNode objects without tree ids or
    * parent links.
    */
   List<VmdpDeviceInfo> createEnabledVmdpDeviceInfoList() {

      List<VmdpDeviceInfo> deviceInfoList = new ArrayList<VmdpDeviceInfo>();

      // Without passthrough info or PCI devices nothing can match, so the VM mapping is not even
      // queried.
      if (pciPassthruMap.size() == 0 || pciDevicesArray == null
            || pciDevicesArray.length == 0) {
         return deviceInfoList;
      }
      
      // Computed once per call and shared by every device in the loop below.
      Map<String, List<Pair<String,ManagedObjectReference>>> devToVmMap = getDeviceToVMMapping(hostRef);

      for (PciDevice pciDevice : pciDevicesArray) {
         String pciDeviceId = pciDevice.getId();
         PciPassthruInfo pciPassthruInfo = pciPassthruMap.get(pciDeviceId);
         if (!isPciDeviceAvailable(pciPassthruInfo,
               isHostRebindWithoutRebootCapable)) {
            continue;
         }
         VmdpDeviceInfo vmdpDeviceInfo = this.createVmdpDeviceNode(
               pciPassthruMap.get(pciDeviceId), pciDevice);
         // Stays null when no VM has a passthrough device backed by this id, since the map has no
         // entry for it.
         vmdpDeviceInfo.vmData = devToVmMap.get(pciDeviceId);
         deviceInfoList.add(vmdpDeviceInfo);
      }

      return deviceInfoList;
   }

   List<VmdpDeviceNode> createVmdpDeviceNodeList() {
      return this.createVmdpDeviceNodeList(false);
   }

   List<VmdpDeviceNode> createVmdpAllDevicesNodeList() {
      return this.createVmdpDeviceNodeList(true);
   }

   /**
    * With false, keeps only passthrough-capable devices plus every ancestor bridge needed to show
    * them in the tree; with true, keeps every device that has passthrough info. Kept devices are
    * keyed by device id, so each one appears once even when it is reached as the parent of several
    * children.
    */
   private List<VmdpDeviceNode> createVmdpDeviceNodeList(final boolean includeNonPassthruCapableDevices) {

      Map<String, VmdpDeviceNode> configurableDevices = new HashMap<String, VmdpDeviceNode>();

      Map<String, VmdpDeviceNode> deviceNodeMap = getVmdpNodeDevicesMap();

      Map<String, List<Pair<String,ManagedObjectReference>>> devToVmMap = getDeviceToVMMapping(hostRef);

      // update parent mappings
      for (VmdpDeviceNode vmdpDeviceNode : deviceNodeMap.values()) {
         // A parent bridge with no passthrough info is not in the map, so parentId stays unset and
         // the node becomes a root.
         VmdpDeviceNode parentDevice = deviceNodeMap.get(vmdpDeviceNode.parentDeviceId);
         if (parentDevice != null) {
            vmdpDeviceNode.parentId = parentDevice.nodeId;
         }
      }

      for (VmdpDeviceNode vmdpDeviceNode : deviceNodeMap.values()) {

         vmdpDeviceNode.vmData = devToVmMap.get(vmdpDeviceNode.vmdpDeviceId);

         if (includeNonPassthruCapableDevices) {
            // Add the device and its parents in the map of the configurable
            // devices in case we want to see all supported devices.
            configurableDevices.put(vmdpDeviceNode.vmdpDeviceId, vmdpDeviceNode);
            // In this branch every node is added anyway, so the walk matters mainly for marking
            // ancestors with hasChildren = 1.
            putAllNodeParentsInMap(vmdpDeviceNode, deviceNodeMap, configurableDevices);

         } else {
            // Null info cannot occur here in practice, because getVmdpNodeDevicesMap only creates
            // nodes for devices that have passthrough info.
            PciPassthruInfo pciPassthruInfo = pciPassthruMap.get(vmdpDeviceNode.vmdpDeviceId);
            if (pciPassthruInfo != null && pciPassthruInfo.isPassthruCapable()) {
               configurableDevices.put(vmdpDeviceNode.vmdpDeviceId, vmdpDeviceNode);
               putAllNodeParentsInMap(vmdpDeviceNode, deviceNodeMap, configurableDevices);
            }
         }
      }

      List<VmdpDeviceNode> list = new ArrayList<VmdpDeviceNode>(configurableDevices.values());

      // Orders nodes by ascending hasChildren, so ancestors marked 1 sort after nodes still at
      // their initial value; ties keep the HashMap iteration order, because Collections.sort is
      // stable.
      Collections.sort(list, new Comparator<VmdpDeviceNode>() {
         @Override
         public int compare(VmdpDeviceNode o1, VmdpDeviceNode o2) {
            return o1.hasChildren - o2.hasChildren;
         }});

      return list;
   }

   /**
    * Returns device id to a list of (VM name, VM reference) pairs, one pair per
    * VirtualPCIPassthrough device found. If one VM has two passthrough devices backed by the same
    * host device, the VM appears twice in that list. Every failure path returns an empty,
    * unmodifiable map, which callers only read with get.
    */
   public Map<String, List<Pair<String, ManagedObjectReference >>> getDeviceToVMMapping(ManagedObjectReference hostRef) {
      Map<String, List<Pair<String,ManagedObjectReference>>> deviceToVmsMap = new HashMap<String, List<Pair<String,ManagedObjectReference>>>();
      try {
         // to make sure we have a valid MOR for the host
         HostSystem host = (HostSystem)ManagedObjectUtil.getManagedObject(hostRef);
         // An unresolvable host yields no VM data rather than an error.
         if (host == null) {
            return Collections.<String, List<Pair<String, ManagedObjectReference>>>emptyMap();
         }
         if (vmDevicesData == null) {
            return Collections.<String, List<Pair<String, ManagedObjectReference>>>emptyMap();
         }
         for (VmDevicesData vmData : vmDevicesData) {

            VirtualDevice[] devices = vmData.virtualDevices;
            if (devices != null) {
               for (VirtualDevice device : devices) {

                  if (device instanceof VirtualPCIPassthrough) {
                     VirtualPCIPassthrough pciDevice = (VirtualPCIPassthrough) device;
                     // Only DeviceBackingInfo carries the host device id; other backing types are
                     // ignored.
                     if (pciDevice.getBacking() instanceof VirtualPCIPassthrough.DeviceBackingInfo) {
                        String deviceId = ((VirtualPCIPassthrough.DeviceBackingInfo)pciDevice.getBacking()).id;
                        List<Pair<String,ManagedObjectReference>> arrayVms = deviceToVmsMap.get(deviceId);
                        // The VM reference is the nested binding's provider, cast to a managed
                        // object reference.
                        Pair<String,ManagedObjectReference> vmPair = new Pair<String, ManagedObjectReference>(vmData.name, (ManagedObjectReference) vmData.provider);
                        if (arrayVms == null) {
                           arrayVms = new ArrayList<Pair<String, ManagedObjectReference>>();
                        }
                        arrayVms.add(vmPair);
                        // Put on every pass because a list created just above is not in the map
                        // yet.
                        deviceToVmsMap.put(deviceId, arrayVms);
                     }
                  }

               }
            }
         }

         return deviceToVmsMap;

      } catch (Exception ex) {
         // Any exception, including a failed host lookup or cast, is logged and hides VM data
         // instead of failing the whole device list.
         logger.error("Failed to retrieve the virtual machines using the devices", ex);
         return Collections.<String, List<Pair<String, ManagedObjectReference>>>emptyMap();
      }

   }

   /**
    * Walks upward through parentDeviceId, marking each ancestor found with hasChildren = 1 and
    * adding it to configurableDevices. The walk stops at a root (null parentDeviceId) or at a
    * parent with no node in deviceNodeMap. Ancestors above such a gap are never reached.
    */
   private void putAllNodeParentsInMap(VmdpDeviceNode node, Map<String, VmdpDeviceNode> deviceNodeMap,
                                       Map<String, VmdpDeviceNode> configurableDevices) {
      while (node.parentDeviceId != null) {
         node = deviceNodeMap.get(node.parentDeviceId);
         if (node == null) {
            break;
         }
         node.hasChildren = 1;
         configurableDevices.put(node.vmdpDeviceId, node);
      }
   }

   /**
    * Creates one node per PCI device that has passthrough info, keyed by device id, in array
    * order.
    */
   private Map<String, VmdpDeviceNode> getVmdpNodeDevicesMap() {

      Map<String, VmdpDeviceNode> deviceNodeMap = new HashMap<String, VmdpDeviceNode>();

      if (pciPassthruMap.size() == 0 || pciDevicesArray == null || pciDevicesArray.length == 0) {
         return deviceNodeMap;
      }

      // Incremented only for included devices, so node ids are 0 to n-1 without gaps. For devices
      // A (no info), B and C, B gets 0 and C gets 1.
      int nodeId = 0;
      for (PciDevice pciDevice : pciDevicesArray) {

         String pciDeviceId = pciDevice.getId();

         PciPassthruInfo pciPassthruInfo = pciPassthruMap.get(pciDeviceId);

         if (pciPassthruInfo == null) { // skip: not included into list
            continue;
         }

         VmdpDeviceNode vmdpDeviceNode = initVmdpDeviceNode(pciPassthruInfo, pciDevice, nodeId++);

         deviceNodeMap.put(vmdpDeviceNode.vmdpDeviceId, vmdpDeviceNode);
      }

      return deviceNodeMap;
   }

   /**
    * Adds the tree fields (node id, parent bridge id, dependent device) and, for SR-IOV info, the
    * virtual function fields to the common record built by createVmdpDeviceNode.
    */
   private VmdpDeviceNode initVmdpDeviceNode(PciPassthruInfo pciPassthruInfo, PciDevice pciDevice,
         Integer nodeId) {
      VmdpDeviceNode vmdpDeviceNode = this.createVmdpDeviceNode(pciPassthruInfo, pciDevice);

      vmdpDeviceNode.nodeId = nodeId;

      if (pciDevice.getParentBridge() != null) {
         vmdpDeviceNode.parentDeviceId = pciDevice.getParentBridge();
      }

      // A null or empty dependentDevice counts as unavailable, so the field stays unset.
      boolean dependantDeviceAvailable = StringUtils
            .isNotEmpty(pciPassthruInfo.dependentDevice);

      // set dependent device if it is available and different from the original
      if (vmdpDeviceNode.vmdpDeviceId != null && dependantDeviceAvailable) {
         if (!vmdpDeviceNode.vmdpDeviceId.equals(pciPassthruInfo.dependentDevice)) {
            vmdpDeviceNode.dependentDevice = pciPassthruInfo.dependentDevice;
         }
      }

      // Only SriovInfo carries these fields; for other passthrough info they keep their defaults.
      if (pciPassthruInfo instanceof SriovInfo) {
         vmdpDeviceNode.sriovEnabled = ((SriovInfo) pciPassthruInfo).sriovEnabled;
         vmdpDeviceNode.sriovCapable = ((SriovInfo) pciPassthruInfo).sriovCapable;
         vmdpDeviceNode.numVirtualFunction = ((SriovInfo) pciPassthruInfo).numVirtualFunction;
         vmdpDeviceNode.maxVirtualFunctionSupported = ((SriovInfo) pciPassthruInfo).maxVirtualFunctionSupported;
         vmdpDeviceNode.supportedNumVFsValues = ((SriovInfo) pciPassthruInfo).supportedNumVFsValues;
      }
      return vmdpDeviceNode;
   }

   /**
    * Requires passthrough capability in all cases. For example, with enabled true and active
    * false, a host that can rebind without reboot returns false, and any other host returns true.
    * Null info always returns false.
    */
   private boolean isPciDeviceAvailable(PciPassthruInfo pciPassthruInfo,
         boolean isHostRebindWithoutRebootCapable) {
      if (pciPassthruInfo == null) {
         return false;
      }
      boolean available = true;
      if (isHostRebindWithoutRebootCapable) {
         available = pciPassthruInfo.isPassthruEnabled()
               && pciPassthruInfo.isPassthruActive();
      } else {
         available = pciPassthruInfo.isPassthruEnabled()
               || pciPassthruInfo.isPassthruActive();
      }
      available = available && pciPassthruInfo.isPassthruCapable();
      return available;
   }

   /**
    * Fills ids, names, status text, hex-formatted PCI numbers, the assignable hardware label and
    * host device info. The id checks only skip the assignable hardware and busId fields. The
    * status triple comes from the capable, enabled and active flags, interpreted according to the
    * host's rebind capability.
    */
   private VmdpDeviceNode createVmdpDeviceNode(PciPassthruInfo pciPassthruInfo,
         PciDevice device) {
      VmdpDeviceNode vmdpDeviceInfo = new VmdpDeviceNode();
      vmdpDeviceInfo.vmdpDeviceId = device.getId();
      vmdpDeviceInfo.vendor = device.getVendorName();

      vmdpDeviceInfo.deviceName = VmdpDeviceInfoUtil
            .getVmdprDeviceInfoName(device.getDeviceName(), device.getClassId());

      VmdpDeviceInfoUtil.VmdpDeviceDirectPathState vmdpDeviceDirectPathState = VmdpDeviceInfoUtil
            .getVmdprDeviceInfoStatusAndMessage(pciPassthruInfo.isPassthruCapable(),
                  pciPassthruInfo.isPassthruEnabled(), pciPassthruInfo.isPassthruActive(),
                  isHostRebindWithoutRebootCapable);

      vmdpDeviceInfo.status = vmdpDeviceDirectPathState.getStatus();
      vmdpDeviceInfo.statusMessage = vmdpDeviceDirectPathState.getDirectPathStatusMessage();
      vmdpDeviceInfo.directPathMessage = vmdpDeviceDirectPathState.getDirectPathStateMessage();

      // Each id is formatted as an unsigned value, so a negative short read from the binding still
      // gives its 0 to 65535 hex form.
      vmdpDeviceInfo.deviceId = VmdpDeviceInfoUtil
            .getUnsignedShortAsHexString(device.getDeviceId());
      vmdpDeviceInfo.subDeviceId = VmdpDeviceInfoUtil
            .getUnsignedShortAsHexString(device.getSubDeviceId());
      vmdpDeviceInfo.classId = VmdpDeviceInfoUtil
            .getUnsignedShortAsHexString(device.getClassId());
      vmdpDeviceInfo.vendorId = VmdpDeviceInfoUtil
            .getUnsignedShortAsHexString(device.getVendorId());
      vmdpDeviceInfo.subVendorId = VmdpDeviceInfoUtil
            .getUnsignedShortAsHexString(device.getSubVendorId());

      String notConfigurable = HostStringUtil
            .getString("vmdpConfig.devStatus.cantConfig");
      String notApplicable = HostStringUtil
            .getString("host.hardware.firmware.na.value");
      // Assignable hardware is chosen in this order: the not-applicable value for non-configurable
      // devices, then the passthrough hardwareLabel when the host supports PCI config assignment,
      // then an attribute override from the assignable hardware manager. If none applies,
      // assignableHw stays unset.
      if (vmdpDeviceInfo.vmdpDeviceId != null) {
         // Compared against the localized string, so this check depends on the status helper
         // returning exactly that resource text.
         if (vmdpDeviceInfo.statusMessage.equals(notConfigurable)) {
            vmdpDeviceInfo.assignableHw = notApplicable;
         } else if (assignHwPciConfigSupported && StringUtils.isNotEmpty(pciPassthruInfo.hardwareLabel)) {
            vmdpDeviceInfo.assignableHw = pciPassthruInfo.hardwareLabel;
         } else if (isHostAssignableHwCapable && (this.assignableHwMor != null)) {
            try {
               AssignableHardwareManager assignableHwMgr = (AssignableHardwareManager) ManagedObjectUtil
                     .getManagedObject(this.assignableHwMor);
               AssignableHardwareConfig assignableHwConfig = assignableHwMgr.getConfig();
               AssignableHardwareConfig.AttributeOverride[] attributeOverrideValues = assignableHwConfig
                     .getAttributeOverride();
               vmdpDeviceInfo.assignableHw = getLabel(getAssignableHwValue(
                     attributeOverrideValues, vmdpDeviceInfo.vmdpDeviceId));
            } catch (Exception e) {
               vmdpDeviceInfo.assignableHw = getLabel(null);
            }
         }
         // busId is the device id in upper case.
         vmdpDeviceInfo.busId = vmdpDeviceInfo.vmdpDeviceId.toUpperCase();
      }

      vmdpDeviceInfo.bus = VmdpDeviceInfoUtil
            .getUnsignedByteAsHexString(device.getBus());
      vmdpDeviceInfo.busSlot = VmdpDeviceInfoUtil
            .getUnsignedByteAsHexString(device.getSlot());
      vmdpDeviceInfo.function = VmdpDeviceInfoUtil
            .getUnsignedByteAsHexString(device.function);

      // Uses the formatted classId computed above, so it must stay after that assignment.
      vmdpDeviceInfo.esxDeviceInfo = VmdpDeviceInfoUtil
            .getEsxDeviceInfo(this.storageDeviceInfo, this.networkInfo,
                  vmdpDeviceInfo.vmdpDeviceId, vmdpDeviceInfo.classId);

      return vmdpDeviceInfo;
   }

   /**
    * Returns String.valueOf of the first override's value whose instance id contains the device
    * id, or null when the array is null or nothing matches.
    */
   private static String getAssignableHwValue(
         AssignableHardwareConfig.AttributeOverride[] assignableHwConfig, String id) {
      String assignableHwValue = null;
      if (assignableHwConfig != null) {
         for (AssignableHardwareConfig.AttributeOverride attribute : assignableHwConfig) {
            // This is a substring test, not equality, so any instance id that merely includes the
            // device id also matches.
            if (attribute.getInstanceId().contains(id)) {
               assignableHwValue = String.valueOf(attribute.getValue());
               break;
            }
         }
      }
      return assignableHwValue;
   }

   /**
    * A null or empty value becomes the localized not-applicable label; any other value is returned
    * unchanged.
    */
   private static String getLabel(String value) {
      return StringUtils.isEmpty(value) ? HostStringUtil
            .getString("host.hardware.firmware.na.label") : value;
   }

}
