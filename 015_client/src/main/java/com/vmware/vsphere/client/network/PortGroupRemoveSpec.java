package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.modules.api.network.VirtualNicRemoveSpec;

/**
 * Holds parameters for removing port group. If port being removed is backed by virtual nic,
 * virtual nic related parameters are also included.
 */
@data
public class PortGroupRemoveSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Set only when the port being removed is backed by a virtual nic; otherwise left null.
    */
   public VirtualNicRemoveSpec virtualNicSpec;
   public String portgroupName;
}
