package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Class that holds opaque network type data.
 */
@data
public class NetworkSelectorOpaqueNetworkTypeData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   
   /**
    * The opaque network reference of the opaque network.
    */
   public ManagedObjectReference networkRef;

   /**
    * The type of the opaque network.
    */
   public String networkType;
   
   /** Default constructor */
   public NetworkSelectorOpaqueNetworkTypeData() {
   }
   
   /**
    * Instantiate and initialize the object.
    * 
    * @param networkRef The opaque network reference of the opaque network.
    * @param networkType The type of the opaque network.
    */
   public NetworkSelectorOpaqueNetworkTypeData(ManagedObjectReference networkRef, String networkType) {
      // Values are stored as passed, with no null or empty check; building a key from an empty
      // type throws later.
      this.networkRef = networkRef;
      this.networkType = networkType;
   }

}
