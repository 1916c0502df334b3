package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Names the vNIC to delete and the host NetworkSystem that performs the deletion.
 */
public class RemoveVirtualNicCommandSpec extends BaseCommandSpec {

   /**
    * NetworkSystem for on which the vNIC deletion will be performed.
    */
   public ManagedObjectReference networkSystemReference;

   /**
    * vNIC name.
    */
   public String virtualNetworkAdapterName;
}
