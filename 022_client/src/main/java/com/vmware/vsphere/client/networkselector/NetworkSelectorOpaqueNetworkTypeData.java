package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data object to associate an opaque network reference with opaque network type
 */
public class NetworkSelectorOpaqueNetworkTypeData {
   public ManagedObjectReference networkRef;

   public String networkType;

   /**
    * The no-argument constructor leaves both the reference and the type null.
    */
   public NetworkSelectorOpaqueNetworkTypeData() {}

   /**
    * Both values are stored as given; neither is checked for null.
    */
   public NetworkSelectorOpaqueNetworkTypeData(final ManagedObjectReference networkRef,
                                       String networkType) {
      this.networkRef = networkRef;
      this.networkType = networkType;
   }
}
