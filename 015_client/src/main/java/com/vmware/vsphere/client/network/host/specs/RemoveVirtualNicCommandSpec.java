/*
 * Command spec identifying a virtual network adapter by device name, together with the network
 * system reference on the host that should remove it.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * RemoveVirtualNic - removes VMKNic from given host
 */
@data
public class RemoveVirtualNicCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference networkSystemReference;
   public String virtualNetworkAdapterName;
}
