/*
 * Bundles a host NetworkConfig with VMkernel settings for an add operation; it is marked @data
 * but, unlike the specs that carry @Dto, not @Dto.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;

@data
public class HostNetworkingAddSpec extends DataObjectImpl {

   public NetworkConfig networkConfig;

   public VmkernelSettingsSpec vmkernelSettingsSpec;

   private static final long serialVersionUID = 1L;

}
