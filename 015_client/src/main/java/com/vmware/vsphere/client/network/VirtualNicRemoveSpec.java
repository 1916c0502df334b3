package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * The input for the virtual nic remove operation.
 */
@data
public class VirtualNicRemoveSpec extends DataObjectImpl {

   /**
    * Changing this value breaks deserialization of older specs. isServiceConsoleVirtualNic is a
    * Boolean, so it can be null as well as false.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specifies the virtual nic id.
    */
   public String virtualNicName;
   /**
    * Specifies if extra checking is necessary for SC virtual Nic.
    */
   public Boolean isServiceConsoleVirtualNic;
   /**
    * Specifies the portgroup name.
    */
   public String portgroupName;
}
