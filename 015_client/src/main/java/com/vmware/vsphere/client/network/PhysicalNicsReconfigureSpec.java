package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.data;

/**
 * Data object used for editing host physical NICs.
 */
@data
public class PhysicalNicsReconfigureSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * The whole change is carried in one NetworkConfig; no separate nic list is kept.
    */
   public NetworkConfig networkConfig;
}
