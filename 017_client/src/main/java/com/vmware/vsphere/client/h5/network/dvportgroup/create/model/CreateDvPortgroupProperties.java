package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

import java.util.List;

/**
 * Group of properties to be transferred between the client and server side
 * for a portgroup creation
 */
public class CreateDvPortgroupProperties {
   public boolean isVmVnicResourcePoolSupported;
   public boolean isNetworkResourcePoolSupported;
   public boolean isNetworkOffloadEnabled;
   public String networkResourcePoolKey;
   public List<NetworkResourcePool> networkResourcePools;
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   public static class NetworkResourcePool {
      public String key;
      public String name;
   }
}
