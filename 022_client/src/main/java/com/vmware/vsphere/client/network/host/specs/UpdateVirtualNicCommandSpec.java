package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Names the vNIC to reconfigure and the host NetworkSystem to do it through; vnicSpec carries the
 * configuration to apply.
 */
public class UpdateVirtualNicCommandSpec extends BaseCommandSpec {

   /**
    * NetworkSystem for on which the vNIC recofiguration will be performed.
    */
   public ManagedObjectReference networkSystemReference;

   /**
    * vNIC specification.
    */
   public VirtualNic.Specification vnicSpec;

   /**
    * vNIC name.
    */
   public String virtualNetworkAdapterName;
}
