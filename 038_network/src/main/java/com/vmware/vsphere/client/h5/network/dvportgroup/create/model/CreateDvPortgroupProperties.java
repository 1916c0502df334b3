package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

import java.util.List;

/**
 * The capabilities of a vSphere Distributed Switch.
 */
public class CreateDvPortgroupProperties {
   /**
    * The boolean flags default to false, and the list and array start as null.
    */
   public boolean isNetworkResourcePoolSupported;
   public boolean isVmVnicResourcePoolSupported;
   public String networkResourcePoolKey;
   public List<NetworkResourcePool> networkResourcePools;

   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfig;

   /**
    * Keeps only the pool name and key, not the full resource pool object.
    */
   public static class NetworkResourcePool {
      /** The name of the resource pool */
      public String name;

      public String key;
   }
}
