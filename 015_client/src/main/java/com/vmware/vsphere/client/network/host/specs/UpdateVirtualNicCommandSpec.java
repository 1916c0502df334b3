/*
 * Command spec pairing a network system reference and an adapter device name with the
 * VirtualNic.Specification that holds the new settings for that adapter on the host.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * UpdateVirtualNic - updates a VMKNic on a given host
 */
@data
public class UpdateVirtualNicCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference networkSystemReference;
   public VirtualNic.Specification vnicSpec;
   public String virtualNetworkAdapterName;
}
