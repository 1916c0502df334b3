/*
 * Holds one distributed switch's name, UUID, network resource pools, uplink port names and private
 * VLAN map entries as public mutable fields.
 */
package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

public class NetworkSelectorDvsData {
   public String name;

   public String uuid;

   public NetworkResourcePool[] networkResourcePool;

   public String[] uplinkPortName;

   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;
}
