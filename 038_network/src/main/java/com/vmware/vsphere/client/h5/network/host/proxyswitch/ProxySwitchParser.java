/*
 * Builds ProxySwitchUplinkData for editing a host proxy switch's uplinks. It covers the network
 * offload flag and compatible NICs, available uplink portgroups, and unclaimed physical NICs with
 * their details. It also builds one mapping per uplink port, with its assigned NIC and uplink
 * portgroup, plus LAG membership. The offload fields are filled first, so a missing switch, key or
 * switch data still yields an object carrying them. Uplink portgroups are copied into the result
 * before the mapping loop, because portgroup lookups read them back from that result.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vsphere.client.h5.network.host.pnic.PnicParser;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicSwitchData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicsWithDetailsModel;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.DvsUplinkPortgroupData;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.ProxySwitchUplinkData;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.UplinkPortMapping;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxySwitchParser {

   public static ProxySwitchUplinkData buildDvsUplinkData(HostPnicSwitchData pnicSwitchData,
         DvsUplinkPortgroupData dvpgData, String proxySwitchKey, List<String> compatiblePnics) {
      ProxySwitchUplinkData proxySwitchUplinkData = new ProxySwitchUplinkData();
      // A null Boolean counts as false, and the compatible NIC list is attached only when offload
      // is enabled.
      proxySwitchUplinkData.isNetworkOffloadEnabled = dvpgData != null
            && dvpgData.isNetworkOffloadEnabled != null && dvpgData.isNetworkOffloadEnabled;
      if (proxySwitchUplinkData.isNetworkOffloadEnabled) {
         proxySwitchUplinkData.networkOffloadCompatiblePnics = compatiblePnics;
      }
      if (pnicSwitchData == null || pnicSwitchData.proxySwitches == null || proxySwitchKey == null) {
         return proxySwitchUplinkData;
      }

      HostProxySwitch hostProxySwitch = getProxySwitchByKey(proxySwitchKey, pnicSwitchData.proxySwitches);

      if (hostProxySwitch == null) {
         return proxySwitchUplinkData;
      }

      // Must precede the mapping loop, which looks portgroups up in
      // proxySwitchUplinkData.uplinkPortgroups rather than in dvpgData.
      if (dvpgData != null && dvpgData.uplinkPortgroups != null) {
         proxySwitchUplinkData.uplinkPortgroups = dvpgData.uplinkPortgroups;
      }

      // Setup unclaimed pNICs
      HostPnicsWithDetailsModel unclaimedPhysicalAdaptersWithDetails = PnicParser
            .getUnclaimedPhysicalAdaptersWithDetails(pnicSwitchData);
      // Unclaimed NIC details go in first; later puts for NICs bound to uplink ports replace
      // entries with the same device name.
      proxySwitchUplinkData.unclaimedPnics.addAll(unclaimedPhysicalAdaptersWithDetails.unclaimed);
      proxySwitchUplinkData.pnicDetails.putAll(unclaimedPhysicalAdaptersWithDetails.pnicDetails);

      // Setup uplinkport -> pNIC mapping
      if (hostProxySwitch.spec.backing instanceof HostMember.PnicBacking) {
         HostMember.PnicSpec[] pnicSpecs = ((HostMember.PnicBacking) hostProxySwitch.spec.backing).pnicSpec;
         KeyValue[] uplinkPorts = hostProxySwitch.uplinkPort;

         for (KeyValue keyValue : uplinkPorts) {
            UplinkPortMapping.UplinkPort uplinkPort = new UplinkPortMapping.UplinkPort();
            uplinkPort.key = keyValue.getKey();
            uplinkPort.name = keyValue.getValue();

            UplinkPortMapping uplinkPortMapping = new UplinkPortMapping();
            uplinkPortMapping.uplinkPort = uplinkPort;

            HostMember.PnicSpec pnicSpec = getPnicSpecForUplinkPort(pnicSpecs, keyValue.getKey());

            // Added before the null check so uplink ports without a NIC still appear, with
            // pnicName and uplinkPortgroup left null.
            proxySwitchUplinkData.uplinkPortMapping.add(uplinkPortMapping);

            if (pnicSpec == null) {
               continue;
            }

            uplinkPortMapping.pnicName = pnicSpec.pnicDevice;

            // Lookup uplink portgroup by key
            UplinkPortMapping.UplinkPortgroup uplinkPortgroup = getUplinkPortgroupByKey(
                  proxySwitchUplinkData.uplinkPortgroups, pnicSpec.uplinkPortgroupKey);

            if (uplinkPortgroup != null) {
               uplinkPortMapping.uplinkPortgroup = uplinkPortgroup;
            }

            // Build pNICs with detail model
            PhysicalNic pnic = NetworkUtil.getPnicByName(pnicSpec.pnicDevice, pnicSwitchData.pnics);
            // The NIC lookup by device name may return null, and that value is passed on to the
            // details builder as it is.
            proxySwitchUplinkData.pnicDetails.put(pnicSpec.pnicDevice,
                  PnicParser.createHostPnicDetailsItem(pnic, pnicSwitchData));
         }

         proxySwitchUplinkData.lagMapping = getLagUplinkMapping(hostProxySwitch.hostLag);
      }

      return proxySwitchUplinkData;
   }

   private static UplinkPortMapping.UplinkPortgroup getUplinkPortgroupByKey(
         UplinkPortMapping.UplinkPortgroup[] uplinkPortgroups, String uplinkPortgroupKey) {
      if (uplinkPortgroups == null || uplinkPortgroupKey == null) {
         return null;
      }

      for (UplinkPortMapping.UplinkPortgroup uplinkPortgroup : uplinkPortgroups) {
         if (uplinkPortgroup.key.equals(uplinkPortgroupKey)) {
            return uplinkPortgroup;
         }
      }

      return null;
   }

   /**
    * Maps each LAG name to the names of its uplink ports, not their keys. For example lag1 with
    * ports (k1, uplink1) and (k2, uplink2) gives lag1 to [uplink1, uplink2]. LAGs with a null name
    * are skipped, and a later LAG with the same name replaces the earlier list.
    */
   private static Map<String, List<String>> getLagUplinkMapping(HostProxySwitch.HostLagConfig[] hostLag) {
      Map<String, List<String>> lagMapping = new HashMap<String, List<String>>();

      if (hostLag != null) {
         for (HostProxySwitch.HostLagConfig lag : hostLag) {
            if (lag.lagName != null) {
               lagMapping.put(lag.lagName, new ArrayList<String>());

               if (lag.uplinkPort != null) {
                  for (KeyValue keyValue : lag.uplinkPort) {
                     lagMapping.get(lag.lagName).add(keyValue.getValue());
                  }
               }
            }
         }
      }

      return lagMapping;
   }

   private static HostMember.PnicSpec getPnicSpecForUplinkPort(
         HostMember.PnicSpec[] pnicSpecs, String uplinkPortKey) {
      // Returns the first spec whose uplinkPortKey equals the given key, or null when the key or
      // array is null.
      if (uplinkPortKey != null && pnicSpecs != null) {
         for (HostMember.PnicSpec pnicSpec : pnicSpecs) {
            if (uplinkPortKey.equals(pnicSpec.uplinkPortKey)) {
               return pnicSpec;
            }
         }
      }

      return null;
   }

   private static HostProxySwitch getProxySwitchByKey(String proxySwitchKey, HostProxySwitch[] proxySwitches) {
      // Null and empty inputs return null here, while entries themselves must have non-null keys.
      if (proxySwitchKey == null || proxySwitches == null || proxySwitches.length == 0) {
         return null;
      }

      for (HostProxySwitch hps : proxySwitches) {
         if (hps.key.equals(proxySwitchKey)) {
            return hps;
         }
      }

      return null;
   }
}
