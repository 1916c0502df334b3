/*
 * Turns a host's raw networking data into view models for its virtual NICs: a sorted list of
 * HostVnicItem rows through parse, and one HostNetworkDetailsData for a single adapter through
 * parseVnicDetails. parse first builds two lookups from the whole host, an
 * opaque-network-to-opaque-switch-name map and a set of NSX portgroup identifiers. It then passes
 * both to buildVnic for each VirtualNic and sorts the rows by device number. The kind of
 * connection is decided by which of spec.portgroup, spec.distributedVirtualPort or
 * spec.opaqueNetwork is set, checked in that order. Traffic flags come from the host's
 * vnicManagerInfo.netConfig, and the class keeps no state beyond two constants.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.dvportgroup.impl.DvPortgroupParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupData;
import com.vmware.vsphere.client.h5.network.host.netstack.NetStackUtil;
import com.vmware.vsphere.client.h5.network.host.portgroup.PortGroupParser;
import com.vmware.vsphere.client.h5.network.host.vnic.VnicConnectionType;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostNetworkData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicItem;
import com.vmware.vsphere.client.h5.network.util.IpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper; every method reads just its arguments and returns freshly built objects, so
 * calls can be made in any order.
 */
public class VnicParser {

   /**
    * Length of the device-name prefix that sortVnicItems strips before parsing the number, e.g.
    * "vmk12".substring(3) gives "12", compared as 12.
    */
   private static final int VNIC_DEVICE_LENGTH = "vmk".length();
   /**
    * Joins an opaque network id and type into one map key, e.g. id "n1" and type "t1" give
    * "n1-t1"; building and lookup both go through constructOpaqueNetworkKey so they agree.
    */
   private static final String OPAQUE_NETWORK_KEY_SEPARATOR = "-";

   /*
    * Takes HostNetworkData and transforms every VirtualNic object from
    * HostNetworkData.networkInfo.getVnic() to HostVnicItem and
    * returns the list of all HostVnicItem objects for given host.
    * It has the logic that determines for every vnic if it's connected to dvs,
    * ndvs or to an opaque network.
    */
   public static List<HostVnicItem> parse(HostNetworkData hostNetworkData) {
      ArrayList<HostVnicItem> vnics = new ArrayList<HostVnicItem>();
      // Built before the null check below because the helper itself returns an empty map for a
      // null networkInfo or missing opaque arrays.
      Map<String, String> opaqueNetworkToOpaqueSwitchNameMap = getOpaqueNetworkToOpaqueSwitchNameMap(
            hostNetworkData.networkInfo);
      // Returns an empty list rather than null, so callers can iterate the result without
      // checking.
      if (hostNetworkData.networkInfo == null
            || hostNetworkData.networkInfo.vnic == null) {
         // No vnics for this host
         return vnics;
      }

      // create a set of all nsx portgroup keys
      Set<String> nsxPortgroupKeys = new HashSet<>();
      if (hostNetworkData.dvPortgroupData != null) {
         for (DvPortgroupData dvpgData : hostNetworkData.dvPortgroupData) {
            // Only NSX portgroups that carry dvsPolicyData are indexed; an NSX portgroup without
            // policy data is not in the set, so its vnics are classed as plain DVS by buildVnic.
            if (dvpgData.isNsxPortgroup && dvpgData.dvsPolicyData != null) {
               // for easy searching, create an unique key for the dvpg based on its key and switch id
               String dvpgIdentifier = getNsxPortgroupIdentifier(dvpgData.key, dvpgData.dvsPolicyData.dvsUuid);
               nsxPortgroupKeys.add(dvpgIdentifier);
            }
         }
      }

      // One row per raw vnic, including vnics with a null spec, which become blank items.
      for (VirtualNic rawVnic : hostNetworkData.networkInfo.vnic) {
         HostVnicItem vnic = buildVnic(rawVnic, hostNetworkData,
               opaqueNetworkToOpaqueSwitchNameMap, nsxPortgroupKeys);
         vnics.add(vnic);
      }

      // Sorting happens only after all rows exist; rows with an empty device end up last.
      sortVnicItems(vnics);

      return vnics;
   }

   /*
    * Takes HostNetworkData and transforms the VirtualNic object to
    * HostNetworkDetailsData which holds its details
    */
   public static HostNetworkDetailsData parseVnicDetails(HostNetworkData hostNetworkData,
         VirtualNic virtualNic) {
      // Both null inputs yield null, so callers of the details view must handle a null result.
      if (virtualNic == null) {
         return null;
      }
      if (hostNetworkData == null) {
         return null;
      }

      HostNetworkDetailsData result = new HostNetworkDetailsData();

      result.device = virtualNic.device;

      // True for a distributed port with a portgroup key, or for a vnic whose opaque network id
      // and type match one of the host's opaque networks. Only the first case fills the policy
      // below; for an opaque-only match, portPolicy, showVlanId and vlanId stay as
      // HostNetworkDetailsData initializes them.
      boolean isDVPortGroup = (virtualNic.spec.distributedVirtualPort != null && virtualNic.spec.distributedVirtualPort.portgroupKey != null)
            || isConnectedToOpaqueNetwork(virtualNic, hostNetworkData);
      // when dvPortGroup or with an opaque network
      if (isDVPortGroup) {
         if (virtualNic.spec.distributedVirtualPort != null
               && virtualNic.spec.distributedVirtualPort.portgroupKey != null) {
            // The portgroup is looked up by both key and switch uuid among the host's distributed
            // portgroups.
            DvPortgroupData dvPortgroupData = DvPortgroupParser.getDistributedPortGroupData(
                  virtualNic.spec.distributedVirtualPort.portgroupKey,
                  virtualNic.spec.distributedVirtualPort.switchUuid,
                  hostNetworkData.dvPortgroupData);
            result.portPolicy = DvPortgroupParser.getPortPolicy(dvPortgroupData);
            // The VLAN id is shown only for standard portgroups; here it is hidden and the row is
            // flagged as distributed.
            result.showVlanId = false;
            result.dvPortgroup = true;
         }
      } else {
         // Standard case: the host portgroup is matched by the vnic's portgroup name.
         PortGroup vnicPortGroup = PortGroupParser.getPortGroupByName(
               hostNetworkData.networkInfo.portgroup,
               virtualNic.portgroup);

         result.portPolicy = PortGroupParser.getPortPolicy(vnicPortGroup,
               hostNetworkData.networkInfo);
         result.showVlanId = true;
         // Falls back to VLAN 0 when no host portgroup has that name.
         result.vlanId = vnicPortGroup != null ? vnicPortGroup.spec.vlanId : 0;
      }

      // The network stack is shown only when the host reports TCP/IP stack support;
      // extractNetworkStackName repeats the same check and returns null otherwise.
      if (hostNetworkData.hostVnicSupportedFeatures != null
            && hostNetworkData.hostVnicSupportedFeatures.isTcpIpStackSupported) {
         result.showNetworkStack = true;
         result.networkStack = extractNetworkStackName(virtualNic, hostNetworkData);
      } else {
         result.showNetworkStack = false;
      }

      result.networkLabel = extractNetworkLabel(virtualNic, hostNetworkData);

      // Null unless the vnic is on an opaque network or an NSX portgroup.
      result.pinnedPnic = extractPinnedPnic(virtualNic, hostNetworkData.dvPortgroupData);

      // Each service flag goes through isTrafficEnabled, which yields false for every service when
      // the manager info or its netConfig is missing.
      result.enabledServices = new HostNetworkDetailsData.EnabledServices();
      result.enabledServices.isManagementTrafficEnabled = isTrafficEnabled(
            virtualNic,
            NicType.management,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVmotionEnabled = isTrafficEnabled(virtualNic,
            NicType.vmotion,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isFtEnabled = isTrafficEnabled(virtualNic,
            NicType.faultToleranceLogging,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVsanEnabled = isTrafficEnabled(virtualNic,
            NicType.vsan,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isProvisioningNfcTrafficEnabled = isTrafficEnabled(
            virtualNic,
            NicType.vSphereProvisioning,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVrTrafficEnabled = isTrafficEnabled(
            virtualNic,
            NicType.vSphereReplication,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVrNfcTrafficEnabled = isTrafficEnabled(
            virtualNic,
            NicType.vSphereReplicationNFC,
            hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVsanWitnessTrafficEnabled = isTrafficEnabled(
         virtualNic,
         NicType.vsanWitness,
         hostNetworkData.vnicManagerInfo);
      result.enabledServices.isVsphereBackupNfcTrafficEnabled = isTrafficEnabled(
         virtualNic,
         NicType.vSphereBackupNFC,
         hostNetworkData.vnicManagerInfo);

      result.enabledServices.isNvmeTcpTrafficEnabled = isTrafficEnabled(
         virtualNic,
         NicType.nvmeTcp,
         hostNetworkData.vnicManagerInfo);
      result.enabledServices.isNvmeRdmaTrafficEnabled = isTrafficEnabled(
         virtualNic,
         NicType.nvmeRdma,
         hostNetworkData.vnicManagerInfo);

      result.mac = virtualNic.spec.mac;
      // An unset MTU (null Integer) is reported as 0 rather than unboxed.
      result.mtu = virtualNic.spec.mtu != null ? virtualNic.spec.mtu : 0;

      result.ipProperties = getIpProperties(virtualNic, hostNetworkData);

      return result;
   }

   /**
    * Host-level support checks: each is true when any netConfig entry of the host has that nic
    * type, independent of any particular vnic.
    */
   public static boolean isVsanWitnessTrafficSupported(VirtualNicManagerInfo virtualNicManagerInfo) {
      return isTrafficSupported(virtualNicManagerInfo, NicType.vsanWitness);
   }

   public static boolean isVsphereBackupNfcTrafficSupported(VirtualNicManagerInfo virtualNicManagerInfo) {
      return isTrafficSupported(virtualNicManagerInfo, NicType.vSphereBackupNFC);
   }

   public static boolean isNvmeTcpTrafficSupported(VirtualNicManagerInfo virtualNicManagerInfo) {
      return isTrafficSupported(virtualNicManagerInfo, NicType.nvmeTcp);
   }

   public static boolean isNvmeRdmaTrafficSupported(VirtualNicManagerInfo virtualNicManagerInfo) {
      return isTrafficSupported(virtualNicManagerInfo, NicType.nvmeRdma);
   }

   /**
    * Linear scan comparing each entry's nicType string with the enum constant's name, e.g.
    * NicType.nvmeTcp matches "nvmeTcp". Returns false when the info, its netConfig or a matching
    * entry is absent.
    */
   private static boolean isTrafficSupported(
      VirtualNicManagerInfo virtualNicManagerInfo, NicType nicType) {
      if (virtualNicManagerInfo == null || virtualNicManagerInfo.netConfig == null) {
         return false;
      }

      for (NetConfig netConfig : virtualNicManagerInfo.netConfig) {
         if (netConfig.nicType.equals(nicType.name())) {
            return true;
         }
      }

      return false;
   }

   private static HostNetworkDetailsData.IpProperties getIpProperties(VirtualNic vnic,
         HostNetworkData hostNetworkData) {
      HostNetworkDetailsData.IpProperties ipProperties = new HostNetworkDetailsData.IpProperties();
      // IPv4 DHCP is reported as enabled when the vnic has no IPv4 settings at all; the
      // short-circuit means spec.ip.dhcp is read only when settings exist.
      ipProperties.hasIpv4Settings = IpUtil.hasAnyIpv4Settings(vnic.spec.ip);
      ipProperties.ipv4DhcpEnabled = !ipProperties.hasIpv4Settings
            || (vnic.spec.ip.dhcp);

      // Address and mask are copied only when an IP config exists; otherwise they keep their
      // initial values.
      if (vnic.spec.ip != null) {
         ipProperties.ipv4Address = vnic.spec.ip.ipAddress;
         ipProperties.subnetMask = vnic.spec.ip.subnetMask;
      }

      // Gateways and DNS come from one of two sources: the vnic's own network stack when stacks
      // are supported, otherwise the host-wide networkInfo.
      if (hostNetworkData.hostVnicSupportedFeatures != null
            && hostNetworkData.hostVnicSupportedFeatures.isTcpIpStackSupported) {
         // fetch the net stack instance key from the virtual nic
         // if it's not found use the default net stack key which will get us the
         // default net stack instance
         String netStackInstanceKey = vnic.spec.netStackInstanceKey != null ?
               vnic.spec.netStackInstanceKey :
                  NetStackInstance.SystemStackKey.defaultTcpipStack.toString();

         NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(
               netStackInstanceKey, hostNetworkData.netStackInstance);
         if (netStackInstance != null) {
            // Gateways are taken from the stack's route config first. DNS servers are shown only
            // for the default stack instance, so vnics on other stacks leave shouldShowDnsServers
            // false.
            ipProperties.initDefaultGateways(netStackInstance.ipRouteConfig);
            if (netStackInstance.dnsConfig != null
               && NetStackUtil.isDefaultNetStackInstance(netStackInstance.key)) {
               ipProperties.dnsServers = netStackInstance.dnsConfig.address;
               ipProperties.shouldShowDnsServers = true;
            }
         }

         // Runs after the stack values so that a per-vnic route config overrides them; each
         // gateway is replaced only when the vnic supplies a non-null value.
         if (vnic.spec != null && vnic.spec.ipRouteSpec != null
               && vnic.spec.ipRouteSpec.ipRouteConfig != null) {
            if (vnic.spec.ipRouteSpec.ipRouteConfig.defaultGateway != null) {
               ipProperties.ipv4DefaultGateway = vnic.spec.ipRouteSpec.ipRouteConfig.defaultGateway;
            }
            if (vnic.spec.ipRouteSpec.ipRouteConfig.ipV6DefaultGateway != null) {
               ipProperties.ipv6DefaultGateway = vnic.spec.ipRouteSpec.ipRouteConfig.ipV6DefaultGateway;
            }
         }
      } else if (hostNetworkData.networkInfo != null) {
         // fetch default gateways & dns from the host network info
         ipProperties.initDefaultGateways(hostNetworkData.networkInfo.ipRouteConfig);
         if (hostNetworkData.networkInfo.dnsConfig != null) {
            ipProperties.dnsServers = hostNetworkData.networkInfo.dnsConfig.address;
            ipProperties.shouldShowDnsServers = true;
         }
      }

      // BooleanUtils.toBoolean maps a null ipV6Enabled to false. IPv6 details are filled only when
      // the host enables IPv6 and the vnic has an IPv6 config.
      ipProperties.hasIpv6Settings = BooleanUtils.toBoolean(hostNetworkData.networkInfo.ipV6Enabled);
      if (ipProperties.hasIpv6Settings && vnic.spec.ip != null && vnic.spec.ip.ipV6Config != null) {
         ipProperties.ipv6DhcpEnabled = BooleanUtils.toBoolean(vnic.spec.ip.ipV6Config.dhcpV6Enabled);
         ipProperties.ipv6AutoConfigEnabled = BooleanUtils.toBoolean(vnic.spec.ip.ipV6Config.autoConfigurationEnabled);
         ipProperties.formattedIpv6Addresses =
            IpUtil.formatIpv6Addresses(vnic.spec.ip.ipV6Config.ipV6Address);
      }
      return ipProperties;
   }

   private static boolean isConnectedToOpaqueNetwork(
         VirtualNic virtualNic, HostNetworkData hostNetworkData) {
      // No match is possible when the vnic has no opaque network or the host lists none.
      if (virtualNic.spec.opaqueNetwork == null
            || hostNetworkData.networkInfo == null
            || hostNetworkData.networkInfo.opaqueNetwork == null) {
         return false;
      }

      String opaqueNetworkId = virtualNic.spec.opaqueNetwork.opaqueNetworkId;
      String opaqueNetworkType = virtualNic.spec.opaqueNetwork.opaqueNetworkType;

      for (OpaqueNetworkInfo opaqueNetwork : hostNetworkData.networkInfo.opaqueNetwork) {
         // A match needs both the id and the type to be equal; the id alone is not enough.
         if (opaqueNetworkId.equals(opaqueNetwork.opaqueNetworkId)
            && opaqueNetworkType.equals(opaqueNetwork.opaqueNetworkType)) {
            return true;
         }
      }

      return false;
   }

   private static HostVnicItem buildVnic(VirtualNic rawVnic,
         HostNetworkData hostNetworkData,
         Map<String, String> opaqueNetworkToOpaqueSwitchNameMap,
         Set<String> nsxPortgroupKeys) {

      // A vnic without a spec yields an empty item whose device is unset; sortVnicItems treats an
      // empty or null device alike and places such rows last.
      if (rawVnic.spec == null) {
         return new HostVnicItem();
      }
      VirtualNicManagerInfo vnicInfo = hostNetworkData.vnicManagerInfo;

      HostVnicItem vnicItem = new HostVnicItem();

      // A null device becomes "" so the sort's emptiness checks, not parseInt, handle it.
      vnicItem.device = rawVnic.device != null ? rawVnic.device : "";
      vnicItem.networkStackName = extractNetworkStackName(rawVnic, hostNetworkData);

      vnicItem.firstIpAddress = IpUtil.extractIpAddress(rawVnic);
      vnicItem.isManagementTrafficEnabled = isTrafficEnabled(rawVnic, NicType.management,
            vnicInfo);
      vnicItem.isVmotionEnabled = isTrafficEnabled(rawVnic, NicType.vmotion, vnicInfo);
      vnicItem.isFtEnabled = isTrafficEnabled(rawVnic, NicType.faultToleranceLogging,
            vnicInfo);
      vnicItem.isVsanEnabled = isTrafficEnabled(rawVnic, NicType.vsan, vnicInfo);
      vnicItem.isProvisioningNfcTrafficEnabled = isTrafficEnabled(rawVnic,
            NicType.vSphereProvisioning, vnicInfo);
      vnicItem.isVrTrafficEnabled = isTrafficEnabled(rawVnic,
            NicType.vSphereReplication, vnicInfo);
      vnicItem.isVrNfcTrafficEnabled = isTrafficEnabled(rawVnic,
            NicType.vSphereReplicationNFC, vnicInfo);
      vnicItem.isVsanWitnessTraficEnabled = isTrafficEnabled(rawVnic, NicType.vsanWitness,
         vnicInfo);
      vnicItem.isVsphereBackupNfcTrafficEnabled = isTrafficEnabled(rawVnic,
         NicType.vSphereBackupNFC, vnicInfo);

      vnicItem.isNvmeTcpTrafficEnabled = isTrafficEnabled(rawVnic,
         NicType.nvmeTcp, vnicInfo);
      vnicItem.isNvmeRdmaTrafficEnabled = isTrafficEnabled(rawVnic,
         NicType.nvmeRdma, vnicInfo);

      vnicItem.networkLabel = extractNetworkLabel(rawVnic, hostNetworkData);

      // The checks run in order, standard then distributed then opaque, so the first set field
      // decides the connection type. If none is set, virtualSwitch and connectedTo are left unset.
      if (rawVnic.spec.portgroup != null) {
         vnicItem.virtualSwitch = extractStandardSwitchName(rawVnic,
               hostNetworkData.networkInfo.getPortgroup());
         // Case 1: Vnic is connected to Standard network
         vnicItem.connectedTo = VnicConnectionType.STANDARD_NETWORK.toString();
      } else if (rawVnic.spec.distributedVirtualPort != null) {
         vnicItem.virtualSwitch = extractDVSwitchName(rawVnic,
               hostNetworkData.networkInfo.getProxySwitch());
         // Case 2: Vnic is connected to Distributed network
         String dvpgIdentifier = getNsxPortgroupIdentifier(
            rawVnic.spec.distributedVirtualPort.portgroupKey,
            rawVnic.spec.distributedVirtualPort.switchUuid);
         // The identifier is built with the same getNsxPortgroupIdentifier format used in parse;
         // both sides must produce the same string for NSX ports to be recognised as NDVS.
         boolean isNsxPort = nsxPortgroupKeys.contains(dvpgIdentifier);

         vnicItem.connectedTo = isNsxPort ? VnicConnectionType.NDVS.toString() :
            VnicConnectionType.DVS.toString();
         // The VLAN id is filled only for distributed connections; other cases keep the item's
         // default.
         vnicItem.dvPortGroupVlanId = extractVlanIdForDvPortGroup(rawVnic, hostNetworkData);
      } else if (rawVnic.spec.opaqueNetwork != null) {
         vnicItem.virtualSwitch = getOpaqueSwitchName(rawVnic,
               opaqueNetworkToOpaqueSwitchNameMap);
         // Case 3: Vnic is connected to Opaque network
         vnicItem.connectedTo = VnicConnectionType.OPAQUE_NETWORK.toString();
      }

      return vnicItem;
   }

   /**
    * Returns the standard portgroup name, the unescaped distributed portgroup name or the opaque
    * network name, checked in the same order as buildVnic, and "" when the vnic has none of these.
    */
   private static String extractNetworkLabel(VirtualNic rawVnic,
         HostNetworkData hostNetworkData) {
      if (rawVnic.spec.portgroup != null) {
         // Case 1: Vnic is connected to Standard network
         return rawVnic.spec.portgroup;
      }
      if (rawVnic.spec.distributedVirtualPort != null) {
         // Case 2: Vnic is connected to Distributed network
         return getDistributedVirtualPortgroupName(
               rawVnic.spec.distributedVirtualPort.portgroupKey,
               rawVnic.spec.distributedVirtualPort.switchUuid,
               hostNetworkData.dvPortgroupData);
      }
      if (rawVnic.spec.opaqueNetwork != null) {
         // Case 3: Vnic is connected to Opaque network
         return getOpaqueNetwork(
               rawVnic.spec.opaqueNetwork.opaqueNetworkId,
               rawVnic.spec.opaqueNetwork.opaqueNetworkType,
               hostNetworkData.networkInfo);
      }

      return "";
   }

   /**
    * Yields 0 for standard vnics, for unknown portgroups and for portgroups whose default port
    * config is not a VmwarePortConfigPolicy.
    */
   private static int extractVlanIdForDvPortGroup(VirtualNic rawVnic,
      HostNetworkData hostNetworkData) {
      if (rawVnic.spec.portgroup != null) {
         return 0;
      }
      if (rawVnic.spec.distributedVirtualPort != null) {
         DvPortgroupData dvPortgroupData = DvPortgroupParser
            .getDistributedPortGroupData(
            rawVnic.spec.distributedVirtualPort.portgroupKey,
            rawVnic.spec.distributedVirtualPort.switchUuid,
            hostNetworkData.dvPortgroupData);

         // Only a VMware port config policy carries a VLAN spec, so any other default port config
         // type gives 0.
         if (dvPortgroupData != null
            && dvPortgroupData.defaultPortConfig != null
            && dvPortgroupData.defaultPortConfig instanceof VmwarePortConfigPolicy) {
            VmwarePortConfigPolicy vmwarePortConfig = (VmwarePortConfigPolicy)dvPortgroupData.defaultPortConfig;
            return getDvPortGroupVlanId(vmwarePortConfig);
         }
      }

      return 0;
   }

   /**
    * Only a single-id VlanIdSpec produces a non-zero result; any other VLAN spec type, or a null
    * vlan (instanceof is false), returns 0.
    */
   private static int getDvPortGroupVlanId(VmwarePortConfigPolicy vmwarePortConfig) {
      if (vmwarePortConfig.vlan instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec)vmwarePortConfig.vlan;
         // Id 0 means the portgroup does not tag traffic, which reads the same as no VLAN.
         if (vlanIdSpec.vlanId == 0) {
            // dv port group has no vlan tagging
            return 0;
         }

         return vlanIdSpec.vlanId;
      }

      return 0;
   }

   /**
    * A null spec gives null; otherwise the pinned physical NIC is reported only for opaque vnics
    * or vnics on NSX portgroups.
    */
   private static String extractPinnedPnic(VirtualNic virtualNic, DvPortgroupData[] dvPortgroupData) {
      if (virtualNic.spec == null) {
         return null;
      }

      // show "Pinned Pnic" field only for opaque vnics and for vnics
      // assigned to an NSX portgroup
      boolean showPinnedPnic = virtualNic.spec.opaqueNetwork != null
            || isVnicAssignedToNsxPortgroup(virtualNic, dvPortgroupData);
      return showPinnedPnic ? virtualNic.spec.pinnedPnic : null;
   }

   /**
    * Matches on portgroup key alone, skipping null entries, unlike parse, which also keys on the
    * switch uuid.
    */
   private static boolean isVnicAssignedToNsxPortgroup(VirtualNic virtualNic,
         DvPortgroupData[] dvPortgroupData) {
      if (virtualNic.spec.distributedVirtualPort != null && dvPortgroupData != null) {
         String portgroupKey = virtualNic.spec.distributedVirtualPort.portgroupKey;

         if (portgroupKey != null) {
            for (DvPortgroupData data : dvPortgroupData) {
               if (data != null && data.isNsxPortgroup && portgroupKey.equals(data.key)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns false when the manager info or its netConfig is missing; otherwise the check for this
    * vnic's key and traffic type is left to VnicUtils.
    */
   private static Boolean isTrafficEnabled(VirtualNic rawVnic,
         NicType trafficType, VirtualNicManagerInfo vnicManagerInfo) {
      if (vnicManagerInfo == null || vnicManagerInfo.netConfig == null) {
         return false;
      }

      return VnicUtils.isTrafficEnabled(rawVnic.key, trafficType,
            vnicManagerInfo.netConfig);
   }

   /**
    * ArrayUtils.isEmpty covers both a null and an empty array; both give "", as does finding no
    * network with matching id and type.
    */
   private static String getOpaqueNetwork(String vnicOpaqueNetworkId,
         String vnicOpaqueNetworkType, NetworkInfo hostNetworkInfo) {
      if (!ArrayUtils.isEmpty(hostNetworkInfo.opaqueNetwork)) {
         for (OpaqueNetworkInfo hostOpaqueNetwork : hostNetworkInfo.opaqueNetwork) {
            if (hostOpaqueNetwork.opaqueNetworkId.equals(vnicOpaqueNetworkId)
               && hostOpaqueNetwork.opaqueNetworkType.equals(vnicOpaqueNetworkType)) {
               return hostOpaqueNetwork.opaqueNetworkName;
            }
         }
      }

      return "";
   }

   /**
    * The name is unescaped for display, and "" is returned when the portgroup key and switch uuid
    * match nothing.
    */
   private static String getDistributedVirtualPortgroupName(
         String portgroupKey, String switchUuid,
         DvPortgroupData[] hostPortgroups) {
      DvPortgroupData dvPortgroupData = DvPortgroupParser.getDistributedPortGroupData(
            portgroupKey, switchUuid, hostPortgroups);
      return dvPortgroupData == null ? "" :
            MixedUtil.unescapeVimEntityNameSpecialChars(dvPortgroupData.name);
   }

   /**
    * The switch is found by comparing each proxy switch's dvsUuid with the vnic port's switchUuid;
    * the result is null when the array is null or nothing matches.
    */
   private static String extractDVSwitchName(VirtualNic rawVnic,
         HostProxySwitch[] proxySwitches) {
      String vnicDvpSwitchId = rawVnic.spec.distributedVirtualPort.switchUuid;

      if (proxySwitches == null) {
         return null;
      }

      for (HostProxySwitch proxySwitch : proxySwitches) {
         if (proxySwitch.dvsUuid.equals(vnicDvpSwitchId)) {
            return MixedUtil.unescapeVimEntityNameSpecialChars(proxySwitch.dvsName);
         }
      }

      return null;
   }

   /**
    * Finds the portgroup whose spec name equals the vnic's portgroup and returns its vSwitch name,
    * unescaped; null when the array is null or nothing matches.
    */
   private static String extractStandardSwitchName(VirtualNic rawVnic,
         PortGroup[] portGroups) {
      if (portGroups == null) {
         return null;
      }

      for (PortGroup portGroup : portGroups) {
         if (rawVnic.spec.portgroup.equals(portGroup.spec.getName())) {
            return MixedUtil.unescapeVimEntityNameSpecialChars(
                  portGroup.spec.getVswitchName());
         }
      }

      return null;
   }

   /**
    * Public so other callers can reuse it. The stack key falls back to the default TCP/IP stack,
    * and turning the found instance into a name is left to NetStackUtil.
    */
   public static String extractNetworkStackName(VirtualNic rawVnic,
            HostNetworkData hostNetworkData) {
      // For hosts that do not support net stack instances
      // the net stack instance key is not available thus null is returned
      if (rawVnic == null || rawVnic.spec == null || hostNetworkData == null
            || hostNetworkData.hostVnicSupportedFeatures == null ||
            !hostNetworkData.hostVnicSupportedFeatures.isTcpIpStackSupported) {
         return null;
      }

      String netStackInstanceKey = rawVnic.spec.netStackInstanceKey != null ?
            rawVnic.spec.netStackInstanceKey : NetStackInstance.SystemStackKey.defaultTcpipStack.toString();
      NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(netStackInstanceKey,
            hostNetworkData.netStackInstance);
      return NetStackUtil.getNetStackInstanceName(netStackInstance);
   }

   /**
    * For each opaque network, the first opaque switch whose zones cover all of the network's zones
    * wins; the break stops later switches from overwriting it. Networks with no owning switch get
    * no entry.
    */
   private static Map<String, String> getOpaqueNetworkToOpaqueSwitchNameMap(NetworkInfo networkInfo) {
      Map<String, String> result = new HashMap<String, String>();
      if (networkInfo == null || networkInfo.opaqueNetwork == null
            || networkInfo.opaqueSwitch == null) {
         return result;
      }

      for (OpaqueNetworkInfo opaqueNetwork : networkInfo.opaqueNetwork) {
         for (OpaqueSwitch opaqueSwitch : networkInfo.opaqueSwitch) {

            if (checkOpaqueSwitchOwnership(opaqueNetwork, opaqueSwitch)) {
               String opaqueNetworkKey = constructOpaqueNetworkKey(
                     opaqueNetwork.opaqueNetworkId,
                     opaqueNetwork.opaqueNetworkType);
               result.put(opaqueNetworkKey, opaqueSwitch.name);
               break;
            }
         }
      }

      return result;
   }

   /**
    * Ownership means every zone id of the network appears among the switch's zone keys. For
    * example, network zones {z1,z2} against switch zones {z1,z2,z3} give true, while against {z1}
    * the check fails at z2. Empty or null zones on either side give false.
    */
   private static boolean checkOpaqueSwitchOwnership(OpaqueNetworkInfo opaqueNetwork,
         OpaqueSwitch opaqueSwitch) {
      String[] opaqueNetworkZoneIds = opaqueNetwork.pnicZone;
      OpaqueSwitch.PhysicalNicZone[] opaqueSwitchZones = opaqueSwitch.pnicZone;

      if (ArrayUtils.isEmpty(opaqueNetworkZoneIds)
            || ArrayUtils.isEmpty(opaqueSwitchZones)) {
         return false;
      }

      for (String opaqueNetworkZoneId : opaqueNetworkZoneIds) {
         boolean found = false;
         for (OpaqueSwitch.PhysicalNicZone opaqueSwitchZone : opaqueSwitchZones) {
            if (opaqueNetworkZoneId.equals(opaqueSwitchZone.key)) {
               found = true;
               break;
            }
         }

         if (!found) {
            return false;
         }
      }

      return true;
   }

   private static String constructOpaqueNetworkKey(
         String opaqueNetworkId, String opaqueNetworkType) {
      // Same key format as the lookup in getOpaqueSwitchName, so both must keep using this method.
      return opaqueNetworkId + OPAQUE_NETWORK_KEY_SEPARATOR + opaqueNetworkType;
   }

   private static String getOpaqueSwitchName(VirtualNic vnic,
         Map<String, String> opaqueNetworkToOpaqueSwitchNameMap) {

      String opaqueNetworkKey = constructOpaqueNetworkKey(
            vnic.spec.opaqueNetwork.opaqueNetworkId,
            vnic.spec.opaqueNetwork.opaqueNetworkType);

      // A network missing from the map, because no switch owns it, yields "" before unescaping.
      String result = opaqueNetworkToOpaqueSwitchNameMap.get(opaqueNetworkKey);
      if (result == null) {
         result = "";
      }

      return MixedUtil.unescapeVimEntityNameSpecialChars(result);
   }

   /*
    * Sorts vnics by number
    */
   private static void sortVnicItems(List<HostVnicItem> vnics) {
      // Empty devices compare equal to each other and sort after non-empty ones. Otherwise the
      // numeric suffix decides, so "vmk2" precedes "vmk10", unlike plain string order. Every
      // non-empty device name must be the three-character prefix followed by a decimal integer for
      // parseInt to succeed.
      Collections.sort(vnics, new Comparator<HostVnicItem>() {
         @Override
         public int compare(HostVnicItem firstVnic, HostVnicItem secondVnic) {
            if (StringUtils.isEmpty(firstVnic.device)
                  && StringUtils.isEmpty(secondVnic.device)) {
               return 0;
            } else if (StringUtils.isEmpty(firstVnic.device)
                  && StringUtils.isNotEmpty(secondVnic.device)) {
               return 1;
            } else if (StringUtils.isNotEmpty(firstVnic.device)
                  && StringUtils.isEmpty(secondVnic.device)) {
               return -1;
            } else {
               int vnic1 = Integer.parseInt(firstVnic.device
                     .substring(VNIC_DEVICE_LENGTH));
               int vnic2 = Integer.parseInt(secondVnic.device
                     .substring(VNIC_DEVICE_LENGTH));
               // Explicit three-way comparison of the two parsed numbers, e.g. 2 against 10 gives
               // -1.
               return vnic1 < vnic2 ? -1 : vnic1 == vnic2 ? 0 : 1;
            }
         }
      });
   }

   private static String getNsxPortgroupIdentifier(String portgroupKey, String dvsUuid) {
      // String.format renders null parts as "null", e.g. a null key on "uuid-A" gives
      // "null_uuid-A", so the key is built even when fields are missing.
      return String.format("%s_%s", portgroupKey, dvsUuid);
   }
}
