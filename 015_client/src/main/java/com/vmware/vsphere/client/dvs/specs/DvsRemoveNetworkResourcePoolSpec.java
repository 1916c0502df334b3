package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * This is the Spec used for removing a network resource pool.
 * 
 */
@data
public class DvsRemoveNetworkResourcePoolSpec extends BaseCommandSpec {
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * The keys of the network resource pools.
    */
   public  String [] keys;
}
