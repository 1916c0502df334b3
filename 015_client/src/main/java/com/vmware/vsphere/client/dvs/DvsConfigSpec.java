package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Helper DataObject class for storing the configuration specs required for creating or reconfiguring<br/>
 * DVS out of the client.
 */
@data
public class DvsConfigSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The switch configuration sent to the server when the switch is created or reconfigured.
    */
   public VmwareDistributedVirtualSwitch.ConfigSpec configSpec;

   /**
    * Boxed and optional, so it may be null; check it before unboxing.
    */
   @optional
   public Boolean enableResourceManagement;

}
