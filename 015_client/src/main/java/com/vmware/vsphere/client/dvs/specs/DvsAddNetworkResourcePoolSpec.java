package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * This is the Spec used for adding a new network resource pool.
 * 
 */
@data
public class DvsAddNetworkResourcePoolSpec extends BaseCommandSpec {
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * ConfigSpec of the new Network Resource Pool
    */
   public NetworkResourcePool.ConfigSpec spec;
}
