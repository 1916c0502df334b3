/*
 * Input for a composite command that adds a virtual NIC: the network system to call, the
 * VirtualNic specification, and whether it is a service console NIC, a boxed Boolean that may be
 * null.
 */
package com.vmware.vsphere.client.network.host.api.spec;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class AddVirtualNicCommandSpec extends BaseCommandSpec {

   public ManagedObjectReference networkSystemReference;
   public VirtualNic.Specification vnicSpec;
   public Boolean isServiceConsole;

}
