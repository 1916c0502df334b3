package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Uplink port model holding port key, port name and the key of the uplink network card it is
 * related to.
 */
@data
public class UplinkPortSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String uplinkPortKey;
   public String uplinkPortName;
   /**
    * Holds the key of the physical nic backing this uplink port, not a nic object.
    */
   public String backingPhysicalNic;
}
