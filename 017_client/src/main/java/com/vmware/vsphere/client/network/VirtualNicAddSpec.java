/*
 * Combines a VirtualNic.Config, VMkernel service settings and a boxed service-console flag that
 * may be null.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;

/**
 * Parameter object for adding a virtual nic
 */
@Dto
public class VirtualNicAddSpec {
   public Boolean isServiceConsoleVnic;
   public VirtualNic.Config vnicConfig;
   public VmkernelSettingsSpec vmkernelSettingsSpec;
}
