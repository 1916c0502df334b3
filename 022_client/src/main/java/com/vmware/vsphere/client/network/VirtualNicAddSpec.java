/*
 * Input for adding a virtual NIC: its config, VMkernel settings, and a flag for whether it is a
 * service console vnic.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;

@data
public class VirtualNicAddSpec extends DataObjectImpl
{
   public VirtualNic.Config vnicConfig;

   public VmkernelSettingsSpec vmkernelSettingsSpec;

   /**
    * Boxed Boolean, so it can be null as well as true or false.
    */
   public Boolean isServiceConsoleVnic;

   private static final long serialVersionUID = 1L;
}
