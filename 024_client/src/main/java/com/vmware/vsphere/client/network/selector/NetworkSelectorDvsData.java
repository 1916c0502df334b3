/*
 * Plain holder with public fields for a distributed switch's name, UUID, network resource pools,
 * uplink port names and private VLAN map entries.
 */
package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * Holder for distributed virtual switch advanced data.
 */
public class NetworkSelectorDvsData {

   public String name;

   public String uuid;

   public NetworkResourcePool[] networkResourcePool;

   public String[] uplinkPortName;

   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

}
