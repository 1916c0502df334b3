/*
 * Static helpers that read host virtual NIC data: look up a vnic by device name, test whether a
 * traffic type has selected a vnic key, classify and probe net stack instances, and collect each
 * vnic's IPv4 and IPv6 addresses grouped by device. The methods share no state and each works only
 * on the arrays passed in. A null array counts as empty, giving null, false or an empty map.
 */
package com.vmware.vsphere.client.h5.network.host.vnic;

import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.util.IpUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VnicUtils {

   /**
    * Linear scan in which the first vnic whose device equals the given name wins; returns null
    * when either argument is null or nothing matches.
    */
   public static VirtualNic getVnicByDevice(VirtualNic[] virtualNics, String device) {
      if (device != null && virtualNics != null) {
         for (VirtualNic vnic : virtualNics) {
            if (device.equals(vnic.device)) {
               return vnic;
            }
         }
      }
      return null;
   }

   /**
    * True when any NetConfig entry for the given traffic type lists the vnic key among its
    * selected vnics; a null key or a null or empty config array gives false.
    */
   public static boolean isTrafficEnabled(String vnicKey, VirtualNicManager.NicType nicType,
         VirtualNicManager.NetConfig[] netConfig) {
      if (vnicKey == null || ArrayUtil.isNullOrEmpty(netConfig)) {
         return false;
      }
      for (VirtualNicManager.NetConfig netConfigElement : netConfig) {
         // The nic type is matched by the enum's name, so NicType.vmotion matches an entry whose
         // nicType is the string "vmotion"; entries without a selectedVnic array are skipped.
         if (netConfigElement.nicType.equals(nicType.name()) && netConfigElement.selectedVnic != null) {
            String[] selectedVnics = netConfigElement.selectedVnic;
            for (String selectedVnic : selectedVnics) {
               // Keep only the part after the first '.', which is compared with the vnic key.
               String vnicKeyInternal = selectedVnic.substring(selectedVnic.indexOf('.') + 1);
               // Only the first '.' is cut, so "a.b.c" is compared as "b.c"; an entry with no '.'
               // gives indexOf -1, so the whole entry is compared.
               if (vnicKey.equals(vnicKeyInternal)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns true if NetStackInstance is default instance, otherwise false.
    */
   public static boolean isDefaultNetStackInstance(String netStackInstanceKey) {
      // A null key counts as the default stack, so a vnic with no explicit stack key is treated as
      // being on the default TCP/IP stack.
      return netStackInstanceKey == null
            || NetStackInstance.SystemStackKey.defaultTcpipStack.name().equals(netStackInstanceKey);
   }

   /**
    * Returns true if NetStackInstance is in use, otherwise false.
    */
   public static boolean isNetStackInUse(String netStackInstanceKey,
         RuntimeInfo.NetStackInstanceRuntimeInfo[] nsiRuntimeInfoArray) {
      // A null or empty runtime array means no stack is reported, so nothing is in use.
      if (ArrayUtil.isNullOrEmpty(nsiRuntimeInfoArray)) {
         return false;
      }
      for (RuntimeInfo.NetStackInstanceRuntimeInfo nsiRuntimeInfo : nsiRuntimeInfoArray) {
         // Null entries are skipped, and the first entry whose key matches decides the result: in
         // use means it has at least one vmknic key.
         if (nsiRuntimeInfo != null && nsiRuntimeInfo.netStackInstanceKey.equals(netStackInstanceKey)) {
            return !ArrayUtil.isNullOrEmpty(nsiRuntimeInfo.vmknicKeys);
         }
      }
      return false;
   }

   /**
    *  The returned IP addresses from all virtual nics are grouped per device
    */
   public static Map<String, Set<String>> getHostIpAddresses(VirtualNic[] vnics) {
      // Keyed by device name; vnics with no address are left out, so a missing key means the
      // device has no address.
      Map<String, Set<String>> hostIpv6Addresses = new HashMap<String, Set<String>>();
      if (vnics != null) {
         for (VirtualNic vnic : vnics) {
            Set<String> vnicIpAddresses = getVirtualNicIpAddresses(vnic);
            if (!vnicIpAddresses.isEmpty()) {
               // A later vnic with the same device name replaces the earlier set.
               hostIpv6Addresses.put(vnic.device, vnicIpAddresses);
            }
         }
      }
      return hostIpv6Addresses;
   }

   /**
    * Gathers the spec's IPv4 address and every IPv6 address into one set, so duplicates collapse;
    * a null vnic or spec gives an empty set.
    */
   private static Set<String> getVirtualNicIpAddresses(VirtualNic virtualNic) {
      Set<String> ipAddresses = new HashSet<String>();
      if (virtualNic == null || virtualNic.spec == null) {
         return ipAddresses;
      }
      if (virtualNic.spec.ip != null && !StringUtil.isNullOrEmpty(virtualNic.spec.ip.ipAddress)) {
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
