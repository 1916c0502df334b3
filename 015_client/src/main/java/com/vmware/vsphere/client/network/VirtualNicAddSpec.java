package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vise.core.model.data;

/**
 * Data object representing the required information for adding
 * new service console or virtual nics.
 */
@data
public class VirtualNicAddSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   // Indicate whether vnic being added is a service console vnic or virtual nic
   public Boolean isServiceConsoleVnic;
   /**
    * isServiceConsoleVnic is a Boolean wrapper and may be null; readers must treat null separately
    * from false.
    */
   public VirtualNic.Config vnicConfig;
   public VmkernelSettingsSpec vmkernelSettingsSpec;
}
