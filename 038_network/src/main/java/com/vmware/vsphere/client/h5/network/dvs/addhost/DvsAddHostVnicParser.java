package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicHostData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostVnicModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.util.DvsHostNicModelComparator;
import com.vmware.vsphere.client.h5.network.dvs.addhost.vnic.model.HostOpaqueNetworkData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.vnic.model.VirtualAdapterData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for parsing the host vnic models into these items
 * from the data package:
 * 
 * [] -
 * com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicHostData
 * 
 * [] -
 * com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicData
 * 
 * It is used on the server side via DvsAddHostVnicPropertyProvider.
 */
public class DvsAddHostVnicParser {
   /**
    * Holds the parsed host items together with the distributed portgroup data
    * needed to resolve the portgroup names later.
    */
   public static class Result {
      public DvsAddManageHostVnicHostData[] hostsItems;
      public List<String> distributedPortgroupKeys = new ArrayList<String>();
      public Map<String, List<DvsAddManageHostVnicData>> vnicsConnectedToDvPortgroups;
   }

   /**
    * Parses the provided hostVnicsDataObjects and creates class objects out of
    * them based on those items:
    * 
    * [] -
    * com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicHostData
    * 
    * [] -
    * com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicData
    * 
    * Returns null if no host data or no dvs uuid is provided.
    */
   public static Result parseHostVnics(
         Collection<DvsHostVnicModel> hostVnicDataObjects,
         boolean areMemberHosts, String dvsUuid) {
      // A null collection or an empty switch uuid yields null, which the property provider turns
      // into an empty host array.
      if (hostVnicDataObjects == null || StringUtils.isEmpty(dvsUuid)) {
         // invalid data
         return null;
      }

      // a) Parse the hosts data and gather the created host items
      // b) Gather the keys of the distributed portgroups connected to on each
      // host
      // c) Gather the vmkernel vnic items that will be used in respect to the
      // selected distributed portgroups later (in
      // DvsAddHostVnicPropertyProvider )
      DvsHostVnicModel[] dvsHostVnicModels = hostVnicDataObjects
            .toArray(new DvsHostVnicModel[hostVnicDataObjects.size()]);
      // An empty input gives a Result whose hostsItems and vnicsConnectedToDvPortgroups stay null.
      // Only distributedPortgroupKeys is set, to an empty list.
      if (ArrayUtils.isEmpty(dvsHostVnicModels)) {
         return new Result();
      }

      // Sorting first makes the host and vnic output order follow the comparators. The vnic arrays
      // are sorted in place inside the models; the host array is a copy from toArray.
      sortHostsAndVnics(dvsHostVnicModels);

      List<DvsAddManageHostVnicHostData> hostsList = new ArrayList<DvsAddManageHostVnicHostData>();
      // a list of keys for the DistributedVirtualPortgroups for which names will
      // be fetched
      Set<String> distributedPortgroupKeys = new HashSet<String>();
      // mapping of all the vnics connected to distributed portgroup
      // key: portgroup key+dvsUuid
      // value: vmkernel vnic items
      Map<String, List<DvsAddManageHostVnicData>> vnicsConnectedToDvPortgroups = new HashMap<String, List<DvsAddManageHostVnicData>>();

      for (DvsHostVnicModel hostVnicModel : dvsHostVnicModels) {
         DvsAddManageHostVnicHostData hostItem = createHostItem(hostVnicModel,
               areMemberHosts);
         if (hostItem != null) {
            List<DvsAddManageHostVnicData> vnicsList = new ArrayList<DvsAddManageHostVnicData>();
            if (!ArrayUtils.isEmpty(hostVnicModel.vnics)) {
               Map<String, VirtualAdapterData> vnicMap = createVnicMap(hostVnicModel);

               for (VirtualNic hVnic : hostVnicModel.vnics) {
                  VirtualAdapterData virtualAdapterData = vnicMap
                        .get(hVnic.device);
                  DvsAddManageHostVnicData vnicItem = createVnicItem(
                        virtualAdapterData,
                        (ManagedObjectReference) hostVnicModel.provider,
                        dvsUuid);

                  // virtualAdapterData is non-null only for vnics with a non-empty device, so
                  // vnicItem is non-null too. Every vnic counted for a portgroup key also appears
                  // in the host's vnic list.
                  if (virtualAdapterData != null
                        && StringUtils
                              .isNotEmpty(virtualAdapterData.dvPortgroupKey)) {
                     distributedPortgroupKeys
                           .add(virtualAdapterData.dvPortgroupKey);

                     // The key pairs the portgroup key with the uuid of the switch the vnic is
                     // actually on, not the wizard's dvsUuid. For example, "pg-1" on switch "abc"
                     // gives "pg-1:abc". The provider rebuilds the same key from query rows to
                     // find these vnics. A null switch uuid here throws and aborts the whole
                     // parse.
                     String uniqueIdentifier = getUniqueDvPortgroupIdentifier(
                           virtualAdapterData.dvPortgroupKey,
                           virtualAdapterData.dvsUuid);
                     List<DvsAddManageHostVnicData> nicItems = vnicsConnectedToDvPortgroups
                           .get(uniqueIdentifier);
                     if (nicItems == null) {
                        nicItems = new ArrayList<DvsAddManageHostVnicData>();
                        vnicsConnectedToDvPortgroups.put(uniqueIdentifier,
                              nicItems);
                     }
                     nicItems.add(vnicItem);
                  }

                  if (vnicItem != null) {
                     if (vnicItem.isOnThisSwitch) {
                        // The assigned count includes only vnics already on this switch, not every
                        // vnic of the host.
                        hostItem.increaseAssignedVnics();
                     }
                     vnicsList.add(vnicItem);
                  }
               }
            }
            hostItem.setVnics(vnicsList
                  .toArray(new DvsAddManageHostVnicData[vnicsList.size()]));
            hostsList.add(hostItem);
         }
      }

      Result result = new Result();
      // The set removes keys repeated across hosts and vnics. The list order follows HashSet
      // iteration and is not fixed.
      result.distributedPortgroupKeys = new ArrayList<String>(
            distributedPortgroupKeys);
      result.vnicsConnectedToDvPortgroups = vnicsConnectedToDvPortgroups;
      result.hostsItems = hostsList
            .toArray(new DvsAddManageHostVnicHostData[hostsList.size()]);

      return result;
   }

   /**
    * Builds the composite key "portgroupKey:dvsUuid". Both parts must be non-null, otherwise
    * IllegalArgumentException is thrown.
    */
   public static String getUniqueDvPortgroupIdentifier(String portgroupKey,
         String dvsUuid) {
      if (portgroupKey == null) {
         throw new IllegalArgumentException("portgroupKey cannot be null");
      }
      if (dvsUuid == null) {
         throw new IllegalArgumentException("dvsUuid cannot be null");
      }
      return portgroupKey + ":" + dvsUuid;
   }

   /**
    * Creates the vnic item for the given adapter data. The vnic is marked as
    * being on this switch when it is connected to a proxy switch of the DVS
    * with the given uuid. Returns null if there is no adapter data or it has no
    * vnic name.
    */
   private static DvsAddManageHostVnicData createVnicItem(
         VirtualAdapterData vnicData, ManagedObjectReference hostRef,
         String dvsUuid) {
      if (vnicData == null || StringUtils.isEmpty(vnicData.vnicName)) {
         return null;
      }

      boolean isOnThisSwitch = false;
      // Only a proxy switch whose uuid equals the wizard's switch uuid counts as this switch.
      // Standard and opaque switches never do.
      if (vnicData.vswitch instanceof HostProxySwitch) {
         HostProxySwitch hostProxySwitch = (HostProxySwitch) vnicData.vswitch;
         if (dvsUuid.equals(hostProxySwitch.dvsUuid)) {
            isOnThisSwitch = true;
         }
      }
      boolean isStandardSwitch = vnicData.vswitch instanceof VirtualSwitch;
      boolean isOpaqueSwitch = vnicData.vswitch instanceof OpaqueSwitch;
      // allow null netstack
      boolean isOnManagementStack = vnicData.virtualNic.spec == null
            || vnicData.virtualNic.spec.netStackInstanceKey == null
            || vnicData.virtualNic.spec.netStackInstanceKey
                  .equals(NetStackInstance.SystemStackKey.defaultTcpipStack
                        .name());

      // The last argument repeats the standard-switch test.
      return new DvsAddManageHostVnicData(vnicData.virtualNic.device,
            getVswitchName(vnicData.vswitch), isOnThisSwitch,
            vnicData.portgroup, isStandardSwitch, isOpaqueSwitch,
            isOnManagementStack, hostRef,
            vnicData.vswitch instanceof VirtualSwitch);
   }

   /**
    * Null or unrecognised switch objects fall back to the localized "na" text.
    */
   private static String getVswitchName(Object vswitch) {
      String name = NetworkStringUtil.getString("na");
      if (vswitch instanceof VirtualSwitch) {
         VirtualSwitch virtualSwitch = (VirtualSwitch) vswitch;
         name = virtualSwitch.name;
      } else if (vswitch instanceof HostProxySwitch) {
         HostProxySwitch hostProxySwitch = (HostProxySwitch) vswitch;
         name = hostProxySwitch.dvsName;
      } else if (vswitch instanceof OpaqueSwitch) {
         OpaqueSwitch opaqueSwitch = (OpaqueSwitch) vswitch;
         name = opaqueSwitch.name;
      }
      return name;
   }

   /**
    * Sorts the host array and each host's vnic array in place. Null hosts are skipped when sorting
    * vnics.
    */
   private static void sortHostsAndVnics(DvsHostVnicModel[] hostVnicModels) {
      // Sort the hosts
      Arrays.sort(hostVnicModels, new DvsHostNicModelComparator());

      // Sort the vnics
      for (DvsHostVnicModel hostVnicModel : hostVnicModels) {
         if (hostVnicModel != null) {
            sortVnics(hostVnicModel.vnics);
         }
      }
   }

   private static void sortVnics(VirtualNic[] vnics) {
      if (ArrayUtils.isEmpty(vnics)) {
         return;
      }

      // Sort the vmkernel type vnics
      Arrays.sort(vnics, new Comparator<VirtualNic>() {
         @Override
         public int compare(VirtualNic vnic1, VirtualNic vnic2) {
            if (vnic1 == null || vnic1.device == null) {
               return -1;
            } else if (vnic2 == null || vnic2.device == null) {
               return 1;
            } else {
               String vnic1Device = vnic1.device;
               String vnic2Device = vnic2.device;

               return NetworkUtil.compareNicDevices(vnic1Device, vnic2Device,
                     VMKERNEL_PREFIX);
            }
         }
      });
   }

   /**
    * Order matters. Adapter data is first built from the distributed port or opaque network info.
    * Only then does populateStandardSwitchData set vswitch on entries that match a standard switch
    * portgroup by name.
    */
   private static Map<String, VirtualAdapterData> createVnicMap(
         DvsHostVnicModel hostVnicModel) {
      Map<String, VirtualAdapterData> resultMap = new HashMap<String, VirtualAdapterData>();
      Map<String, HostProxySwitch> proxySwitchMap = createProxySwitchMap(hostVnicModel.proxySwitches);
      Map<String, HostOpaqueNetworkData> opaqueNetworkMap = DvsAddHostWizardUtil
            .createOpaqueNetworkMap(hostVnicModel.opaqueNetwork,
                  hostVnicModel.opaqueSwitches);
      // a map of portgroups with <key, value> = <portgroup key, PortGroup
      // object>
      Map<String, PortGroup> keyToPortgroupMap = createKeyToPortgroupMap(hostVnicModel.portGroups);

      if (!ArrayUtils.isEmpty(hostVnicModel.vnics)) {
         for (VirtualNic virtualNic : hostVnicModel.vnics) {
            VirtualAdapterData virtualAdapterData = createVnicAdapterData(
                  virtualNic, proxySwitchMap, opaqueNetworkMap);
            if (virtualAdapterData != null) {
               resultMap.put(virtualNic.device, virtualAdapterData);
            }
         }
      }

      // Only vnics already in the map are updated. For each portgroup, only the first vnic whose
      // portgroup name equals the portgroup's spec name gets the switch.
      populateStandardSwitchData(hostVnicModel.vswitches, keyToPortgroupMap,
            hostVnicModel.vnics, resultMap);

      return resultMap;
   }

   private static VirtualAdapterData createVnicAdapterData(
         VirtualNic vnic, Map<String, HostProxySwitch> proxySwitchMap,
         Map<String, HostOpaqueNetworkData> opaqueNetworkMap) {

      // Vnics without a device name get no adapter data, so they appear in no output list.
      if ((vnic == null) || StringUtils.isEmpty(vnic.device)) {
         return null;
      }

      VirtualAdapterData vnicData = new VirtualAdapterData();
      vnicData.virtualNic = vnic;

      // set all keys for every vnic
      vnicData.vnicName = vnic.device;
      vnicData.portgroup = vnic.portgroup;

      if (vnic.spec != null) {
         if (vnic.spec.distributedVirtualPort != null) {
            // VNIC connected to DV PortGroup
            HostProxySwitch proxyswitch = proxySwitchMap
                  .get(vnic.spec.distributedVirtualPort.switchUuid);
            // For an unknown switch uuid, vswitch stays null. The vnic then shows "na" as its
            // switch name and is never on this switch.
            if (proxyswitch != null) {
               vnicData.vswitch = proxyswitch;
            }

            String portgroupKey = vnic.spec.distributedVirtualPort.portgroupKey;
            String dvsUuid = vnic.spec.distributedVirtualPort.switchUuid;
            String portKey = vnic.spec.distributedVirtualPort.portKey;

            // The local portgroup label is blanked, so it ends as "na" below. The distributed
            // portgroup name is delivered separately, in sourcePortgroup, by the property
            // provider.
            if (StringUtils.isNotEmpty(portgroupKey)) {
               vnicData.dvPortgroupKey = portgroupKey;
               vnicData.dvsUuid = dvsUuid;
               vnicData.portgroup = "";
            } else if (StringUtils.isNotEmpty(portKey)) {
               vnicData.portgroup = NetworkStringUtil.getString(
                     "SelectVirtualAdaptersPage.portId", portKey);
            }
         } else if (vnic.spec.opaqueNetwork != null) {
            // VNIC connected to opaque network
            String opaqueNetworkKey = DvsAddHostWizardUtil
                  .constructOpaqueNetworkKey(
                        vnic.spec.opaqueNetwork.opaqueNetworkId,
                        vnic.spec.opaqueNetwork.opaqueNetworkType);
            HostOpaqueNetworkData opaqueNetworkData = opaqueNetworkMap
                  .get(opaqueNetworkKey);
            // For an unknown opaque network, vswitch stays null and the vnic keeps its own
            // portgroup value.
            if (opaqueNetworkData != null) {
               vnicData.vswitch = opaqueNetworkData.opaqueSwitch;
               vnicData.portgroup = opaqueNetworkData.getLongNetworkLabel();
            }
         }
      }

      // Any vnic left without a portgroup label, including DV-portgroup vnics, shows the localized
      // "na".
      if (StringUtils.isEmpty(vnicData.portgroup)) {
         vnicData.portgroup = NetworkStringUtil.getString("na");
      }

      return vnicData;
   }

   /**
    * Fills the standard switch vnic map with Standard Switch info that is
    * obtained by PortGroup data, because info about the standard switch is
    * missing for vnics that are attached to a non DV Port Group.
    */
   private static void populateStandardSwitchData(
         VirtualSwitch[] virtualSwitches,
         Map<String, PortGroup> keyToPortgroupMap, VirtualNic[] vnics,
         Map<String, VirtualAdapterData> vnicMap) {
      if (!ArrayUtils.isEmpty(virtualSwitches)) {
         for (VirtualSwitch vSwitch : virtualSwitches) {
            if (vSwitch == null || ArrayUtils.isEmpty(vSwitch.portgroup)) {
               continue;
            }

            // Fetch portgroup by key
            for (String portgroupKey : vSwitch.portgroup) {
               PortGroup portgroup = getPortgroupForKey(keyToPortgroupMap,
                     portgroupKey);
               if (portgroup != null) {
                  VirtualNic vnic = null;
                  String pgName = null;
                  if (portgroup != null && portgroup.spec != null) {
                     pgName = portgroup.spec.name;
                  }
                  // Fetch vnic by port group association
                  for (VirtualNic virtualNic : vnics) {
                     if (pgName != null && pgName.equals(virtualNic.portgroup)) {
                        vnic = virtualNic;
                        break;
                     }
                  }
                  if ((vnic != null) && StringUtils.isNotEmpty(vnic.device)) {
                     // Fetch vnic info container from the vnic map
                     VirtualAdapterData vnicData = vnicMap.get(vnic.device);
                     if (vnicData != null) {
                        vnicData.vswitch = vSwitch;
                     }
                  }
               }
            }

         }
      }
   }

   private static PortGroup getPortgroupForKey(
         Map<String, PortGroup> keyToPortgroupMap, String pgKey) {
      // Portgroup keys may be in full format which is a combination of the host
      // name and the portgroup reference value (for e.g.
      // host-3:pg-217) and we get as a key only the portgroup reference value
      // (for e.g. pg-217). So we have to check would a key endswith a part of
      // some key in the keyToPortgroup map
      for (Map.Entry<String, PortGroup> entry : keyToPortgroupMap.entrySet()) {
         // Matching is by suffix, so the map key only has to end pgKey. When several keys match,
         // the first one met in HashMap order wins.
         if (StringUtils.endsWith(pgKey, entry.getKey())) {
            return entry.getValue();
         }
      }
      return null;
   }

   private static Map<String, HostProxySwitch> createProxySwitchMap(
         HostProxySwitch[] proxySwitches) {
      Map<String, HostProxySwitch> resultMap = new HashMap<String, HostProxySwitch>();
      if (!ArrayUtils.isEmpty(proxySwitches)) {
         for (HostProxySwitch proxySwitch : proxySwitches) {
            if ((proxySwitch != null)
                  && StringUtils.isNotEmpty(proxySwitch.dvsUuid)) {
               // If two proxy switches share a uuid, the later one replaces the earlier.
               resultMap.put(proxySwitch.dvsUuid, proxySwitch);
            }
         }
      }
      return resultMap;
   }

   private static Map<String, PortGroup> createKeyToPortgroupMap(
         PortGroup[] portGroups) {
      Map<String, PortGroup> resultMap = new HashMap<String, PortGroup>();
      if (!ArrayUtils.isEmpty(portGroups)) {
         for (PortGroup portgroup : portGroups) {
            if ((portgroup != null)
                  && StringUtils.isNotEmpty(portgroup.key)) {
               // If two portgroups share a key, the later one replaces the earlier.
               resultMap.put(portgroup.key, portgroup);
            }
         }
      }
      return resultMap;
   }

   private static DvsAddManageHostVnicHostData createHostItem(
         DvsHostVnicModel hostVnicModel, boolean isMemberHost) {
      // A host item needs a ManagedObjectReference provider and a non-empty name; otherwise the
      // model is skipped.
      if (hostVnicModel == null || hostVnicModel.provider == null
            || !(hostVnicModel.provider instanceof ManagedObjectReference)
            || StringUtils.isEmpty(hostVnicModel.name)) {
         return null;
      }
      DvsAddManageHostVnicHostData hostItem = new DvsAddManageHostVnicHostData(
            (ManagedObjectReference) hostVnicModel.provider,
            hostVnicModel.name, isMemberHost);
      return hostItem;
   }

   private static final String VMKERNEL_PREFIX = "vmk";

   private static final String ON_THIS_SWITCH_ID = "-onThisSwitch-";
   private static final String ON_OTHER_SWITCHES_ID = "-onOtherSwitches-";
}
