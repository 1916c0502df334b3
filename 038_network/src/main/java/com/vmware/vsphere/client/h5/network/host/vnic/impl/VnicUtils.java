package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vsphere.client.h5.network.util.IpUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for the host virtual nics.
 */
public class VnicUtils {

   /**
    * Returns a vnic if there is a matching one among the provided virtual nics
    */
   public static VirtualNic getVnicByDevice(VirtualNic[] virtualNics, String device) {
      if (device != null && virtualNics != null) {
         for (VirtualNic vnic : virtualNics) {
            // The first match wins. Device names are compared exactly, case included.
            if (device.equals(vnic.device)) {
               return vnic;
            }
         }
      }

      return null;
   }

   /**
    * If the net config instance type matches the provided nic type, and the
    * list of nic keys contains the provided virtual nic key then the method
    * returns true, otherwise false.
    */
   public static boolean isTrafficEnabled(String virtualNicKey, VirtualNicManager.NicType nicType,
         VirtualNicManager.NetConfig[] netConfigs) {

      // A null key or a null or empty config array yields false.
      if ((virtualNicKey == null) || (ArrayUtils.isEmpty(netConfigs))) {
         return false;
      }

      for (VirtualNicManager.NetConfig netConfig : netConfigs) {
         // If nic type of the net config instance doesn't match
         // the provided nic type, continue the iteration.
         if (!netConfig.nicType.equals(nicType.name())) {
            continue;
         }
         if (netConfig.selectedVnic == null) {
            continue;
         }
         // Iterate through the selected vnics in format "type.vmknic",
         // separate the vmknic key and compare it with the provided one.
         for (String selectedVnicId : netConfig.selectedVnic) {
            // The key is the text after the first dot, so "vmotion.vmk1" gives "vmk1". With no
            // dot, indexOf is -1 and the whole id is compared.
            int colInd = selectedVnicId.indexOf('.');
            String selectedVnicKey = selectedVnicId.substring(colInd + 1);
            if (virtualNicKey.equals(selectedVnicKey)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Checks whether the provided netStackInstanceKey corresponds to a default
    * tcp/ip stack.
    */
   public static boolean isDefaultNetStackInstance(String netStackInstanceKey) {
      // Both a null key and the defaultTcpipStack name count as the default stack.
      if ((netStackInstanceKey == null)
            || NetStackInstance.SystemStackKey.defaultTcpipStack.name().equals(netStackInstanceKey)) {
         return true;
      }

      return false;
   }

   /**
    * If the netstack instance is used at least by one vnic, the method returns
    * true, otherwise false.
    */
   public static boolean isNetStackInUse(String netStackInstanceKey,
         RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos) {
      if (!ArrayUtils.isEmpty(netStackInstanceRuntimeInfos)) {
         for (RuntimeInfo.NetStackInstanceRuntimeInfo instanceRuntime : netStackInstanceRuntimeInfos) {
            // Only the first runtime entry with a matching key decides the result, even if a later
            // duplicate lists nics.
            if ((instanceRuntime != null)
                  && instanceRuntime.netStackInstanceKey.equals(netStackInstanceKey)) {
               return !ArrayUtils.isEmpty(instanceRuntime.vmknicKeys);
            }
         }
      }

      return false;
   }

   /**
    * Returns the IP addresses (ipv4, ipv6, or both) of the provided vNICs, keyed by device.
    */
   public static Map<String, Set<String>> getHostIpAddresses(VirtualNic[] vnics) {
      // Devices with no addresses are left out, so a missing key means no address rather than an
      // unknown device. The map holds both IPv4 and IPv6 addresses.
      Map<String, Set<String>> hostIpv6Addresses = new HashMap<>();

      if (vnics != null) {
         for (VirtualNic vnic : vnics) {
            Set<String> vnicIpAddresses = getVirtualNicIpAddresses(vnic);
            if (!vnicIpAddresses.isEmpty()) {
               hostIpv6Addresses.put(vnic.device, vnicIpAddresses);
            }
         }
      }

      return hostIpv6Addresses;
   }

   /**
    * Gets a virtual nic's ipv4 and ipv6 addresses. If the vnic doesn't have any addresses,
    * an empty set is returned.
    */
   private static Set<String> getVirtualNicIpAddresses(VirtualNic virtualNic) {
      // A set, so an address repeated in the spec appears once and no order is kept.
      Set<String> ipAddresses = new HashSet<>();

      if ((virtualNic == null) || (virtualNic.spec == null)) {
         return ipAddresses;
      }

      if ((virtualNic.spec.ip != null)
            && StringUtils.isNotEmpty(virtualNic.spec.ip.ipAddress)) {
         ipAddresses.add(virtualNic.spec.ip.ipAddress);
      }

      if (IpUtil.hasAnyIpv6Addresses(virtualNic.spec.ip)) {
         for (IpConfig.IpV6Address ipv6Address : virtualNic.spec.ip.ipV6Config.ipV6Address) {
            ipAddresses.add(ipv6Address.ipAddress);
         }
      }

      return ipAddresses;
   }

}
