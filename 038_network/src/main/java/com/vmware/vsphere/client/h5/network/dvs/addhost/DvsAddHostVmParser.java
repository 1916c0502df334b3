/*
 * Turns queried host and VM models into vNIC rows for migrating VM networking, and turns one VM's
 * device list into per-adapter settings records. parseHostVms first builds a map from switch UUID
 * plus portgroup key to portgroup name, taken from every VM on every host. It then sorts hosts and
 * VMs by name and emits one row per labeled card of each eligible VM, in sorted order. It also
 * tallies the rows by card label. parseVmVnicsSettings walks a single VM's devices instead. Both
 * paths resolve network names through getPortgroupName, which branches on the card's backing type.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualPCNet32;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet2;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostMigrateVmData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVmVnicData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicOnAllVmsData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddHostHostVmsModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddHostVmModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsVmOpaqueNetworkModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmDvPortgroupModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmVnicSettingsData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.queries.VmVnicSettingsQueryModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DvsAddHostVmParser {
   /**
    * Stripping every digit leaves the label's text prefix, and NON_NUMBER_REGEX strips each run of
    * non-digits, leaving the digits joined; for example "Network adapter 10" gives prefix "Network
    * adapter " and index "10".
    */
   private static final String DIGIT_REGEX = "[0-9]";
   private static final String NON_NUMBER_REGEX = "\\D+";

   /**
    * A null or empty collection yields an empty data object. Sorting reorders each host's vm array
    * in place, so the caller's models come back reordered.
    */
   public static DvsAddManageHostMigrateVmData parseHostVms(Collection<DvsAddHostHostVmsModel> hostVmsModels) {
      if (hostVmsModels == null) {
         return new DvsAddManageHostMigrateVmData();
      }
      // Copying to an array lets the hosts be sorted without touching the caller's collection.
      DvsAddHostHostVmsModel[] hostVmModelsArray = hostVmsModels.toArray(new DvsAddHostHostVmsModel[hostVmsModels.size()]);
      if (ArrayUtils.isEmpty(hostVmModelsArray)) {
         return new DvsAddManageHostMigrateVmData();
      }

      // The name map is built before any filtering, so it also holds portgroups listed on
      // templates and secondary VMs; any card can then resolve a portgroup listed on any VM.
      final Map<String, String> portgroupNamesMap = createPortgroupNamesMap(hostVmsModels);

      sortHostsAndVms(hostVmModelsArray);

      Map<String, DvsAddManageHostVnicOnAllVmsData> vnicOnAllVms =
            new HashMap<String, DvsAddManageHostVnicOnAllVmsData>();

      ArrayList<DvsAddManageHostVmVnicData> vmVnicsList = new ArrayList<DvsAddManageHostVmVnicData>();
      for (DvsAddHostHostVmsModel hostVmsModel : hostVmModelsArray) {
         if (hostVmsModel == null || ArrayUtils.isEmpty(hostVmsModel.vm) || hostVmsModel.provider == null) {
            continue;
         }

         for (DvsAddHostVmModel vmModel : hostVmsModel.vm) {
            // Templates and secondary VMs produce no rows, and neither do VMs without Ethernet
            // cards.
            if (vmModel == null || vmModel.isTemplate || DvsAddHostWizardUtil.isSecondaryVm(vmModel.role)) {
               continue;
            }
            VirtualEthernetCard[] virtualEthernetCards = vmModel.getVirtualEthernetCards();
            if (ArrayUtils.isEmpty(virtualEthernetCards)) {
               continue;
            }
            // The provider must be a ManagedObjectReference because it is cast below and passed as
            // the host reference; hosts without a name are skipped too.
            if (hostVmsModel == null || hostVmsModel.provider == null
                  || !(hostVmsModel.provider instanceof ManagedObjectReference)
                  || StringUtils.isEmpty(hostVmsModel.name)) {
               continue;
            }

            // sorts the VM nics
            Arrays.sort(virtualEthernetCards, new Comparator<VirtualEthernetCard>() {

               // When both labels share the same text prefix, the comparator compares their
               // numeric parts, so "Network adapter 2" sorts before "Network adapter 10", which
               // plain string order would reverse. It returns 0 when either label is missing, and
               // it falls back to a full string comparison otherwise.
               public int compare(VirtualEthernetCard a1, VirtualEthernetCard a2) {
                  if (a1.deviceInfo == null || a2.deviceInfo == null || StringUtils.isEmpty(a1.deviceInfo.label)
                        || StringUtils.isEmpty(a2.deviceInfo.label)) {
                     return 0;
                  }

                  boolean compareLexicographically = false;
                  int nic1 = 0;
                  int nic2 = 0;
                  String nic1Prefix = a1.deviceInfo.label.replaceAll(DIGIT_REGEX, "");
                  String nic2Prefix = a2.deviceInfo.label.replaceAll(DIGIT_REGEX, "");
                  String nic1IndexString = a1.deviceInfo.label.replaceAll(NON_NUMBER_REGEX, "");
                  String nic2IndexString = a2.deviceInfo.label.replaceAll(NON_NUMBER_REGEX, "");
                  // An empty prefix means the label is all digits, so there is no shared text to
                  // group by.
                  if (StringUtils.isEmpty(nic1Prefix) || StringUtils.isEmpty(nic2Prefix)) {
                     compareLexicographically = true;
                  } else {
                     int prefixComparison = nic1Prefix.compareTo(nic2Prefix);
                     if (prefixComparison != 0) {
                        compareLexicographically = true;
                     } else {
                        // Parsing fails when a label has no digits (empty index string) or when
                        // the number exceeds the int range; such pairs fall back to string order.
                        try {
                           nic1 = Integer.parseInt(nic1IndexString);
                           nic2 = Integer.parseInt(nic2IndexString);
                        } catch (NumberFormatException nfe) {
                           compareLexicographically = true;
                        }
                     }
                  }


                  if (compareLexicographically) {
                     return a1.deviceInfo.label.compareTo(a2.deviceInfo.label);
                  } else {
                     return nic1 < nic2 ? -1 : (nic1 == nic2 ? 0 : 1);
                  }
               }

            });

            // createVnicItem returns null for a card without a label, so such cards neither appear
            // as rows nor count in the label groups.
            for (VirtualEthernetCard virtualEthernetCard : virtualEthernetCards) {
               DvsAddManageHostVmVnicData vmVnicData =
                     createVnicItem(vmModel, virtualEthernetCard, (ManagedObjectReference) hostVmsModel.provider,
                           portgroupNamesMap);
               if (vmVnicData != null) {
                  vmVnicsList.add(vmVnicData);
                  // group the nics by their label across all VMs
                  if (!vnicOnAllVms.containsKey(virtualEthernetCard.deviceInfo.label)) {
                     vnicOnAllVms.put(virtualEthernetCard.deviceInfo.label,
                           new DvsAddManageHostVnicOnAllVmsData(virtualEthernetCard.deviceInfo.label));
                  }

                  // The warning flag only turns on, so a group warns once any of its rows warns.
                  if (vmVnicData.showWarning) {
                     vnicOnAllVms.get(virtualEthernetCard.deviceInfo.label).showWarning = true;
                  }

                  // Both counters rise once per card, so for one card per label per VM they equal
                  // the number of VMs having that label.
                  vnicOnAllVms.get(virtualEthernetCard.deviceInfo.label).vnicsNumber++;
                  vnicOnAllVms.get(virtualEthernetCard.deviceInfo.label).vmsNumber++;
               }
            }
         }
      }

      DvsAddManageHostMigrateVmData migrateVmData = new DvsAddManageHostMigrateVmData();
      // Row order follows the sorted hosts, then the sorted VMs, then the sorted cards.
      migrateVmData.vmVnics = vmVnicsList.toArray(new DvsAddManageHostVmVnicData[vmVnicsList.size()]);
      DvsAddManageHostVnicOnAllVmsData[] vnicOnAllVmsArray =
            new DvsAddManageHostVnicOnAllVmsData[vnicOnAllVms.size()];
      int index = 0;
      // Group order follows HashMap iteration and has no defined ordering.
      for (DvsAddManageHostVnicOnAllVmsData value : vnicOnAllVms.values()) {
         vnicOnAllVmsArray[index] = value;
         index++;
      }
      migrateVmData.vnicOnAllVms = vnicOnAllVmsArray;

      return migrateVmData;
   }

   /**
    * Returns an empty list for a null model or an empty device array. Non-Ethernet devices are
    * ignored, and the result keeps the device array's order.
    */
   public static List<VmVnicSettingsData> parseVmVnicsSettings(VmVnicSettingsQueryModel vmVnicSettingsQueryModel) {
      List<VmVnicSettingsData> vmVnicSettingsDataItems = new ArrayList<VmVnicSettingsData>();
      if (vmVnicSettingsQueryModel == null
            || org.apache.commons.lang.ArrayUtils.isEmpty(vmVnicSettingsQueryModel.device)) {
         return vmVnicSettingsDataItems;
      }

      for (VirtualDevice device : vmVnicSettingsQueryModel.device) {
         if (device instanceof VirtualEthernetCard) {
            VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) device;
            VmVnicSettingsData vmVnicSettingsData = new VmVnicSettingsData();
            vmVnicSettingsData.key = device.key;
            if (virtualEthernetCard.deviceInfo != null) {
               vmVnicSettingsData.adapterName = virtualEthernetCard.deviceInfo.label;
            }
            vmVnicSettingsData.macAddress = virtualEthernetCard.macAddress;
            vmVnicSettingsData.adapterType = getAdapterType(virtualEthernetCard);
            vmVnicSettingsData.sriovInfo = getSriovInfo(virtualEthernetCard);

            // The map is rebuilt for each card from the same distributedPortgroups, so each card
            // sees identical contents.
            Map<String, String> portgroupsNameMap = new HashMap<String, String>();
            addPortgroupsToMap(portgroupsNameMap, vmVnicSettingsQueryModel.distributedPortgroups);
            vmVnicSettingsData.portgroupName = getPortgroupName(virtualEthernetCard, portgroupsNameMap,
                  vmVnicSettingsQueryModel.opaqueNetworks);

            vmVnicSettingsDataItems.add(vmVnicSettingsData);
         }

      }

      return vmVnicSettingsDataItems;
   }

   /**
    * Returns null for any card that is not SR-IOV. For an SR-IOV card, each id is left unset when
    * its backing part is absent.
    */
   private static VmVnicSettingsData.SriovInfo getSriovInfo(VirtualEthernetCard device) {
      VmVnicSettingsData.SriovInfo sriovInfo = null;
      if (device instanceof VirtualSriovEthernetCard) {

         sriovInfo = new VmVnicSettingsData.SriovInfo();
         VirtualSriovEthernetCard sriovEthernetCard = (VirtualSriovEthernetCard) device;
         sriovInfo.allowGuestOsMtuChange = sriovEthernetCard.allowGuestOSMtuChange;

         VirtualSriovEthernetCard.SriovBackingInfo sriovBacking = sriovEthernetCard.sriovBacking;

         if (sriovEthernetCard.sriovBacking != null) {
            // virtual function id
            if (sriovBacking.virtualFunctionBacking != null && sriovBacking.virtualFunctionBacking.id != null) {
               sriovInfo.virtualFunctionId = sriovBacking.virtualFunctionBacking.id;
            }

            // physical function device and id
            if (sriovBacking.physicalFunctionBacking != null) {
               sriovInfo.physicalFunctionDeviceId = sriovBacking.physicalFunctionBacking.deviceId;
               sriovInfo.physicalFunctionId = sriovBacking.physicalFunctionBacking.id;
            }
         }
      }
      return sriovInfo;
   }

   /**
    * VirtualVmxnet3 and VirtualVmxnet2 are subclasses of VirtualVmxnet in the vSphere API, so they
    * are tested inside that branch. A card type not listed here maps to the unrecognized label.
    * Each label is a localized string looked up by key.
    */
   private static String getAdapterType(VirtualEthernetCard adapter) {
      String adapterType;

      if (adapter instanceof VirtualVmxnet) {
         if (adapter instanceof VirtualVmxnet3) {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet3");
         } else if (adapter instanceof VirtualVmxnet2) {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet2");
         } else {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet");
         }
      } else if (adapter instanceof VirtualE1000) {
         adapterType = NetworkStringUtil.getString("VnicType.e1000");
      } else if (adapter instanceof VirtualPCNet32) {
         adapterType = NetworkStringUtil.getString("VnicType.pcNet32");
      } else if (adapter instanceof VirtualE1000e) {
         adapterType = NetworkStringUtil.getString("VnicType.e1000e");
      } else if (adapter instanceof VirtualSriovEthernetCard) {
         adapterType = NetworkStringUtil.getString("VnicType.sriovPassthru");
      } else {
         adapterType = NetworkStringUtil.getString("VnicType.unrecognized");
      }
      return adapterType;
   }

   /**
    * When the same portgroup is listed on several VMs, a later entry overwrites the name stored by
    * an earlier one under the same key.
    */
   private static Map<String, String> createPortgroupNamesMap(
         Collection<DvsAddHostHostVmsModel> hostVmsModels) {
      Map<String, String> result = new HashMap<String, String>();
      for (DvsAddHostHostVmsModel hostVmsModel : hostVmsModels) {
         if (hostVmsModel == null || hostVmsModel.vm == null) {
            continue;
         }
         for (DvsAddHostVmModel vmModel : hostVmsModel.vm) {
            if (vmModel == null) {
               continue;
            }
            addPortgroupsToMap(result, vmModel.distributedPortgroups);
         }
      }
      return result;
   }

   private static void addPortgroupsToMap(Map<String, String> portgroupNamesMap,
         VmDvPortgroupModel[] distributedPortgroups) {
      if (distributedPortgroups != null) {
         for (VmDvPortgroupModel portgroupModel : distributedPortgroups) {
            // Entries lacking a switch UUID or a key are skipped, so the map never holds a null
            // key.
            if (portgroupModel == null || portgroupModel.dvsUuid == null || portgroupModel.key == null) {
               continue;
            }
            // The key is a plain concatenation, for example UUID "ab" and key "dvportgroup-7" give
            // "abdvportgroup-7". Including the switch UUID keeps equal portgroup keys on different
            // switches apart.
            String uniquePortgroupKey = getUniquePortgroupKey(portgroupModel.key, portgroupModel.dvsUuid);
            portgroupNamesMap.put(uniquePortgroupKey, portgroupModel.name);
         }
      }
   }

   /**
    * Returns null when either part is missing; a lookup with that null then misses, because
    * addPortgroupsToMap never stores a null key.
    */
   private static String getUniquePortgroupKey(String portgroupKey, String dvsUuid) {
      if (portgroupKey == null || dvsUuid == null) {
         return null;
      }

      // Both set
      return dvsUuid + portgroupKey;
   }

   /**
    * Creates VM vNIC representation. Can return null.
    */
   private static DvsAddManageHostVmVnicData createVnicItem(DvsAddHostVmModel vmModel,
         VirtualEthernetCard virtualEthernetCard,
         ManagedObjectReference hostRef, Map<String, String> portgroupNamesMap) {
      // vmModel must not be null, since its fields are read unchecked. Its provider is cast to
      // ManagedObjectReference, and its role decides the primary flag.
      if (virtualEthernetCard == null || virtualEthernetCard.deviceInfo == null
            || StringUtils.isEmpty(virtualEthernetCard.deviceInfo.label)) {
         return null;
      }

      String sourcePortgroupName = getPortgroupName(virtualEthernetCard, portgroupNamesMap, vmModel.opaqueNetworks);

      return new DvsAddManageHostVmVnicData(virtualEthernetCard.deviceInfo.label,
            vmModel.name, sourcePortgroupName,
            vmModel.changeVersion, virtualEthernetCard.key, (ManagedObjectReference) vmModel.provider, hostRef,
            DvsAddHostWizardUtil.isPrimaryVm(vmModel.role));
   }

   /**
    * The three cases resolve names differently. A distributed port with a portgroup key is looked
    * up in the map. A distributed port with only a port key becomes a localized port-id text. A
    * standard network uses the backing's device name, and an opaque network is matched by id and
    * type. Any other or null backing yields null.
    */
   private static String getPortgroupName(VirtualEthernetCard virtualEthernetCard,
         Map<String, String> portgroupNamesMap, DvsVmOpaqueNetworkModel[] opaqueNetworkModels) {

      String sourcePortgroupName = null;
      // obtain switch portgroup name
      if (virtualEthernetCard.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {

         VirtualEthernetCard.DistributedVirtualPortBackingInfo dvPortBacking =
               (VirtualEthernetCard.DistributedVirtualPortBackingInfo) virtualEthernetCard.backing;
         // A distributed backing without port details has nothing to resolve, so null is returned.
         if (dvPortBacking.port == null) {
            return sourcePortgroupName;
         }

         if (StringUtils.isNotEmpty(dvPortBacking.port.portgroupKey)) {
            String pgKey = dvPortBacking.port.portgroupKey;
            String switchUuid = dvPortBacking.port.switchUuid;
            String uniquePortgroupKey = getUniquePortgroupKey(pgKey, switchUuid);
            // A key whose portgroup was never collected, or a missing switch UUID, makes this
            // lookup return null.
            sourcePortgroupName = portgroupNamesMap.get(uniquePortgroupKey);
         } else if (StringUtils.isNotEmpty(dvPortBacking.port.portKey)) {
            sourcePortgroupName = NetworkStringUtil.getString("SelectVirtualMachinesPage.portId",
                  dvPortBacking.port.portKey);
         }
      } else if (virtualEthernetCard.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
         VirtualEthernetCard.NetworkBackingInfo networkBackingInfo =
               (VirtualEthernetCard.NetworkBackingInfo) virtualEthernetCard.backing;
         sourcePortgroupName = networkBackingInfo.deviceName;
      } else if (virtualEthernetCard.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueNetworkBackingInfo =
               (VirtualEthernetCard.OpaqueNetworkBackingInfo) virtualEthernetCard.backing;
         sourcePortgroupName = getOpaqueNetworkName(opaqueNetworkBackingInfo, opaqueNetworkModels);
      }
      return sourcePortgroupName;
   }

   /**
    * Returns the name of the first model whose id and type both equal the backing's. It returns
    * null when either input is null, when the backing lacks an id or type, or when nothing
    * matches.
    */
   private static String getOpaqueNetworkName(VirtualEthernetCard.OpaqueNetworkBackingInfo vnicBacking,
         DvsVmOpaqueNetworkModel[] opaqueNetworks) {

      String name = null;

      if (vnicBacking == null || opaqueNetworks == null) {
         return name;
      }

      for (DvsVmOpaqueNetworkModel dvsVmOpaqueNetworkModel : opaqueNetworks) {
         if (dvsVmOpaqueNetworkModel == null) {
            continue;
         }

         if (vnicBacking.opaqueNetworkId != null && vnicBacking.opaqueNetworkId.equals(dvsVmOpaqueNetworkModel.opaqueNetworkId)
               && vnicBacking.opaqueNetworkType != null
               && vnicBacking.opaqueNetworkType.equals(dvsVmOpaqueNetworkModel.opaqueNetworkType)) {

            name = dvsVmOpaqueNetworkModel.name;
            break;
         }
      }

      return name;
   }

   /**
    * Hosts and VMs are ordered by name via ObjectUtil.compare. A null entry compares equal to
    * anything, so it does not move relative to its neighbors by comparison.
    */
   private static void sortHostsAndVms(DvsAddHostHostVmsModel[] hostVmsModelsArray) {
      // Sorts host array
      Arrays.sort(hostVmsModelsArray, new Comparator<DvsAddHostHostVmsModel>() {

         public int compare(DvsAddHostHostVmsModel host1, DvsAddHostHostVmsModel host2) {
            if (host1 == null || host2 == null) {
               return 0;
            }
            return ObjectUtil.compare(host1.name, host2.name);
         }

      });

      // Sort VMs in each host
      for (DvsAddHostHostVmsModel hostVmsModel : hostVmsModelsArray) {
         if (hostVmsModel == null || hostVmsModel.vm == null) {
            continue;
         }
         Arrays.sort(hostVmsModel.vm, new Comparator<DvsAddHostVmModel>() {

            public int compare(DvsAddHostVmModel vm1, DvsAddHostVmModel vm2) {
               if (vm1 == null || vm2 == null) {
                  return 0;
               }
               return ObjectUtil.compare(vm1.name, vm2.name);
            }

         });
      }
   }
}
