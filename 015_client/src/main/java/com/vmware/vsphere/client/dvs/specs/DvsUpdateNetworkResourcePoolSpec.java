package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * This is the Spec used for updating a network resource pool.
 * 
 */
@data
public class DvsUpdateNetworkResourcePoolSpec extends BaseCommandSpec {
   
   /**
    * Default serial version ID
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * ConfigSpec of the Network Resource Pool
    */
   public  NetworkResourcePool.ConfigSpec spec;
}
