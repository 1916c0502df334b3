package com.vmware.vsphere.client.datacenter;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Specification to destroy an IP pool of a datacenter.
 */
@data
public class IpPoolRemovalSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The id of the pool.
    */
   public int ipPoolId;

   /**
    * Whether the pool is destroyed even when networks still use it.
    */
   public boolean useForce;
}
