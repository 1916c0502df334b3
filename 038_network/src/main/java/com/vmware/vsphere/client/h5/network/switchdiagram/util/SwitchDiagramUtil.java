package com.vmware.vsphere.client.h5.network.switchdiagram.util;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.h5.network.switchdiagram.model.internal.VlanType;
import com.vmware.vsphere.client.h5.network.util.IpUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramDvsSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Contains util methods used by the Diagram classes
 */
public final class SwitchDiagramUtil {

   private static final String EMPTY_MAC_ADDRESS = "00:00:00:00:00:00";
   private static final String EMPTY_STRING = "";
   private static final String EXTERNAL_SRIOV_ADAPTER_ID_FORMAT = "externalSriovPnic_%s_%s";

   /**
    * Gets the IP address (v4 or v6) from VirtualNic.
    * Returns null if null is passed.
    * If no IP address exists, VirtualNic has a dynamic config and returnTextForDynamicSettings is true
    * will return Obtain Automatically.
    *
    * @param virtualNic VirtualNic object to get IP address from
    * @param returnTextForDynamicSettings true to return the "Obtain Automatically" text for dynamic addresses
    */
   public static String getIpInfo(VirtualNic virtualNic, boolean returnTextForDynamicSettings) {
      // Null in gives null out.
      if (virtualNic == null) {
         return null;
      }

      String ipInfo = IpUtil.extractIpAddress(virtualNic);
      // The "obtain automatically" text is only used when no address was extracted and the caller
      // asks for it. Otherwise the extracted value is returned as is, even if empty.
      if (StringUtils.isEmpty(ipInfo) && returnTextForDynamicSettings) {
         boolean isDynamic = false;
         if (virtualNic.spec != null && virtualNic.spec.ip != null) {
            // DHCP is checked first. The IPv6 settings are only consulted when DHCP is off, and
            // either IPv6 autoconfiguration or DHCPv6 counts as dynamic.
            if (virtualNic.spec.ip.dhcp) {
               isDynamic = true;
            } else if (virtualNic.spec.ip.ipV6Config != null) {
               if (virtualNic.spec.ip.ipV6Config.autoConfigurationEnabled) {
                  isDynamic = true;
               } else if (virtualNic.spec.ip.ipV6Config.dhcpV6Enabled) {
                  isDynamic = true;
               }
            }
         }

         if (isDynamic) {
            ipInfo = NetworkStringUtil.getString("SwitchDiagram.obtainAutomatically");
         }
      }

      return ipInfo;
   }

   /**
    * Get the mac address for a specific DistributedVirtualPort/VirtualDevice pair.
    *
    * The port mac address is returned if it is not empty and not "00:00:00:00:00:00",
    * otherwise the mac address of the device if it is a VirtualEthernetCard with a mac address,
    * otherwise an empty string.
    */
   public static String getMacAddress(DistributedVirtualPort port, VirtualDevice device) {
      String macAddress = EMPTY_STRING;
      // The port's runtime MAC is preferred. An all-zero MAC counts as unset and falls back to the
      // card's MAC. The result is an empty string, never null, when neither exists.
      if (port != null &&
            port.state != null &&
            port.state.runtimeInfo != null &&
            StringUtils.isNotEmpty(port.state.runtimeInfo.macAddress) &&
            !Objects.equals(port.state.runtimeInfo.macAddress,
                  EMPTY_MAC_ADDRESS)) {
         macAddress = port.state.runtimeInfo.macAddress;
      } else if (device instanceof VirtualEthernetCard &&
            StringUtils.isNotEmpty(((VirtualEthernetCard) device).macAddress)) {
         macAddress = ((VirtualEthernetCard) device).macAddress;
      }
      return macAddress;
   }

   /**
    * Gets the type of VLAN.
    */
   public static VlanType getVlanType(VmwareDistributedVirtualSwitch.VlanSpec vlan) {
      // A null spec gives NA, and an unrecognised spec subclass stays NONE. A VLAN ID of 0 or
      // below gives NONE, while 100 gives VLAN.
      VlanType result = VlanType.NA;
      if (vlan != null) {
         result = VlanType.NONE;

         if (vlan instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
            if ( ((VmwareDistributedVirtualSwitch.VlanIdSpec) vlan).vlanId > 0) {
               result = VlanType.VLAN;
            } else {
               result = VlanType.NONE;
            }
         } else if (vlan instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
            result = VlanType.VLAN_TRUNKING;
         } else if (vlan instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
            result = VlanType.PVLAN;
         }
      }

      return result;
   }

   /**
    * Get the uplink names for a switch.
    *
    * @param switchDiagramDvsSpec the distributed virtual switch spec from which to take uplink names
    *
    * @return array with the uplink names for the switch.
    */
   public static String[] getUplinkPolicyNames(SwitchDiagramDvsSpec switchDiagramDvsSpec) {
      // Never returns null. An empty array is returned when the spec or config is missing, the
      // policy is not a name array, or it holds no names. Otherwise the config's own array is
      // returned.
      String[] result = new String[0];

      if (switchDiagramDvsSpec != null && switchDiagramDvsSpec.config != null) {
         if (switchDiagramDvsSpec.config.uplinkPortPolicy instanceof DistributedVirtualSwitch.NameArrayUplinkPortPolicy) {
            DistributedVirtualSwitch.NameArrayUplinkPortPolicy uplinkPortNames = (DistributedVirtualSwitch.NameArrayUplinkPortPolicy) switchDiagramDvsSpec.config.uplinkPortPolicy;
            if (!ArrayUtils.isEmpty(uplinkPortNames.uplinkPortName)) {
               result = uplinkPortNames.uplinkPortName;
            }
         }
      }

      return result;
   }

   /**
    * Get VLAN type as string.
    */
   public static String getVlanString(VlanType vlanType) {
      String vlan = EMPTY_STRING;
      // vlanType must not be null, because a switch on a null enum throws NullPointerException.
      // VLAN and NONE share the VLAN ID label.
      switch (vlanType) {
         case VLAN:
         case NONE:
            vlan = NetworkStringUtil.getString("SwitchDiagram.vlanIdText");
            break;
         case VLAN_TRUNKING:
            vlan = NetworkStringUtil.getString("SwitchDiagram.vlanTrunkRangeText");
            break;
         case PVLAN:
            vlan = NetworkStringUtil.getString("SwitchDiagram.privateVlanText");
            break;
         case NA:
            vlan = EMPTY_STRING;
            break;
         default:
            break;
      }
      return vlan;
   }

   /**
    * Get PVLAN port type as string.
    */
   public static String getPvlanPortType(String pvlanPortType) {
      String result = EMPTY_STRING;
      // Matches against the enum constant names exactly. Null or any other value gives an empty
      // string.
      if (Objects.equals(pvlanPortType,
            VmwareDistributedVirtualSwitch.PvlanPortType.promiscuous.name())) {
         result = NetworkStringUtil.getString("SwitchDiagram.pvlanPortType.promiscuous");
      } else if (Objects.equals(pvlanPortType,
            VmwareDistributedVirtualSwitch.PvlanPortType.isolated.name())) {
         result = NetworkStringUtil.getString("SwitchDiagram.pvlanPortType.isolated");
      } else if (Objects.equals(pvlanPortType,
            VmwareDistributedVirtualSwitch.PvlanPortType.community.name())) {
         result = NetworkStringUtil.getString("SwitchDiagram.pvlanPortType.community");
      }
      return result;
   }

   /**
    * Get duplex status as string.
    */
   public static String getDuplexString(boolean isDuplex) {
      return isDuplex ? NetworkStringUtil.getString("SwitchDiagram.pnic.duplex.full")
            : NetworkStringUtil.getString("SwitchDiagram.pnic.duplex.half");
   }

   /**
    * Builds SriovAdapterModels for the external SR-IOV adapters that back the
    * VirtualSriovEthernetCards.
    *
    * @param externalPnicSpec specifies external pnics that are to be used by the SR-IOV vNics.
    * @param vmSpecs specifies the SR-IOV vNics that are backed by the external pNics.
    *                The PhysicalFunctionBacking for these vNics is used to match to the pnics.
    *
    * @return a list of SriovAdapterModels that will be rendered as external pnics.
    */
   public static List<SriovAdapterModel> buildExternalSriovPnicModels(SwitchDiagramExternalPnicSpec externalPnicSpec,
         SwitchDiagramVmSpec[] vmSpecs) {

      // Keyed by PCI address so that each external pnic yields one model. The first VM device that
      // matches it wins.
      Map<String, SriovAdapterModel> modelsByPfId = new HashMap<>();

      // No external pnics -> nothing to add
      if (externalPnicSpec != null) {
         // When externalPnicSpec is set, both vmSpecs and its physicalNics are iterated directly,
         // so both must be non-null.
         for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
            if (vmSpec != null && !ArrayUtils.isEmpty(vmSpec.devices)) {
               for (PhysicalNic pnic : externalPnicSpec.physicalNics) {
                  if (pnic != null) {
                     for (VirtualDevice device : vmSpec.devices) {
                        if (device instanceof VirtualSriovEthernetCard) {
                           VirtualSriovEthernetCard.SriovBackingInfo sriovBackingInfo = ((VirtualSriovEthernetCard) device).sriovBacking;
                           // What if there is an SR-IOV vNic with a physical function backing for an external pNic,
                           // and another SR-IOV vNic with a physical function backing for a different external pNic
                           // of the same external SR-IOV switch?
                           // Will the different pnics have distinct IDs, as they should for correct rendering?
                           if (sriovBackingInfo != null && sriovBackingInfo.physicalFunctionBacking != null &&
                                 StringUtils.isNotEmpty(sriovBackingInfo.physicalFunctionBacking.id)) {
                              // A vNic is tied to a pnic when its physical function backing ID
                              // equals the pnic's PCI address.
                              if (sriovBackingInfo.physicalFunctionBacking.id.equals(pnic.pci) &&
                                      !modelsByPfId.containsKey(pnic.pci)) {

                                 SriovAdapterModel adapterModel = new SriovAdapterModel();
                                 adapterModel.hostName = externalPnicSpec.hostName;
                                 // hostRef must be non-null here.
                                 adapterModel.hostValue = externalPnicSpec.hostRef.getValue();
                                 adapterModel.title = pnic.device;
                                 adapterModel.labelOne = pnic.device;
                                 adapterModel.labelTwo = externalPnicSpec.hostName;
                                 adapterModel.portStatus = PortStatus.NA;
                                 // These are the link-down defaults. They are overwritten below
                                 // when the pnic reports a link speed.
                                 adapterModel.pNicLinkUp = false;
                                 adapterModel.physicalFunctionId = pnic.pci;
                                 String hostValue = vmSpec.host != null ? vmSpec.host.getValue() : null;
                                 // For example, host "host-12" and PCI "0000:04:00.0" give
                                 // "externalSriovPnic_host-12_0000:04:00.0". A VM without a host
                                 // puts "null" in the ID.
                                 adapterModel.id = String.format(EXTERNAL_SRIOV_ADAPTER_ID_FORMAT, hostValue,
                                       pnic.pci);

                                 if (pnic.linkSpeed != null) {
                                    adapterModel.pNicLinkUp = true;
                                    adapterModel.linkSpeed =  Integer.toString(pnic.linkSpeed.speedMb);
                                    adapterModel.duplex = getDuplexString(pnic.linkSpeed.duplex);
                                    adapterModel.portStatus = PortStatus.CONNECTED;
                                 }

                                 // Don't render more than one external SriovAdapterModel
                                 // for the same external pnic (i.e. PhysicalFunctionBacking).
                                 modelsByPfId.put(pnic.pci, adapterModel);
                                 // Only the device loop is left here. Later pnics and VMs are
                                 // still scanned, but the containsKey check keeps one model per
                                 // PCI address.
                                 break; //already found a match, don't check the other devices
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // HashMap iteration order is unspecified, hence the sort below.
      List<SriovAdapterModel> result = new ArrayList<>(modelsByPfId.values());

      // Sort for presentation
      Collections.sort(result, (adapter1, adapter2) -> {
         // Sorted case-insensitively by labelOne, which holds the pnic device name.
         return adapter1.labelOne.compareToIgnoreCase(adapter2.labelOne);
      });

      return result;
   }
}
