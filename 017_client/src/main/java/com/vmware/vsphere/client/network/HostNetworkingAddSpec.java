/*
 * Pairs a full host NetworkConfig with VMkernel service settings, reusing VmkernelSettingsSpec
 * from the modules API.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;

@Dto
public class HostNetworkingAddSpec {
   public NetworkConfig networkConfig;
   public VmkernelSettingsSpec vmkernelSettingsSpec;
}
